/*
 * Reads one zip through java.util.zip.ZipFile: getAllEntries wraps every entry, and getInputStream
 * opens one entry by path.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Small replacement for the expansion zip reader, on java.util.zip.ZipFile: the entries of one
 * zip file and their data streams.
 */
public class ZipResourceFile
{
	public static final class ZipEntryRO
	{
		public final String mZipFileName;
		public final String mFileName;
		public final long mCompressedLength;
		public final long mUncompressedLength;
		/** -1 when the zip gives none */
		public final long mCRC32;

		ZipEntryRO(String zipFileName, ZipEntry entry)
		{
			mZipFileName = zipFileName;
			mFileName = entry.getName();
			mCompressedLength = entry.getCompressedSize();
			mUncompressedLength = entry.getSize();
			mCRC32 = entry.getCrc();
		}

		public String getZipFileName()
		{
			return mZipFileName;
		}
	}

	private final String mZipFileName;
	private final ZipFile mZipFile;

	public ZipResourceFile(String zipFileName) throws IOException
	{
		mZipFileName = zipFileName;
		mZipFile = new ZipFile(zipFileName);
	}

	public ZipEntryRO[] getAllEntries()
	{
		ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
		for (Enumeration<? extends ZipEntry> e = mZipFile.entries(); e.hasMoreElements();)
			entries.add(new ZipEntryRO(mZipFileName, e.nextElement()));
		return entries.toArray(new ZipEntryRO[entries.size()]);
	}

	/** The entry's uncompressed data. */
	public InputStream getInputStream(String assetPath) throws IOException
	{
		return mZipFile.getInputStream(mZipFile.getEntry(assetPath));
	}
}
