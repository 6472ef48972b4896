package com.evsavex.installer.packages;

/**
 * One data file of the game: main or patch, its version and size, whether it is unpacked, and
 * its name.
 */
public class XAPKFile
{
	public final boolean mIsMain;
	public final int mFileVersion;
	public final long mFileSize;
	public final boolean mDoExtract;
	public final String mFileName;

	public XAPKFile(boolean isMain, int fileVersion, long fileSize, boolean doExtract, String fileName)
	{
		mIsMain = isMain;
		mFileVersion = fileVersion;
		mFileSize = fileSize;
		mDoExtract = doExtract;
		mFileName = fileName;
	}
}
