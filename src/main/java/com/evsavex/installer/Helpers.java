package com.evsavex.installer;

import android.content.Context;
import android.os.Environment;

import com.evsavex.neogeo.R;

import java.io.File;

/**
 * Names and places of the game's expansion files.
 */
public class Helpers
{
	/**
	 * Android's name for an expansion file, for example "main.3.com.evsavex.neogeo.obb".
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
	{
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * The file in the app's folder under Android/obb of external storage.
	 */
	public static String generateSaveFileName(Context c, String fileName)
	{
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
	}

	/**
	 * True when the file is there with the expected size. On a size mismatch the file is deleted
	 * when asked.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
	{
		File file = new File(generateSaveFileName(c, fileName));
		if (file.exists())
		{
			if (file.length() == fileSize)
				return true;
			if (deleteFileOnMismatch)
				file.delete();
		}
		return false;
	}

	/**
	 * No downloader runs here, so no download state has a text of its own: each reads as the
	 * verifying text, the status the installer shows while it works.
	 */
	public static int getDownloaderStringResourceIDFromState(int state)
	{
		return R.string.text_verifying_download;
	}
}
