package com.buongiorno.wrapper.util;

import android.content.pm.PackageInfo;

/**
 * Stand-in for the distribution wrapper's utilities.
 */
public class Utils
{
	/** Ends the process. */
	public static void exit(int code)
	{
		System.exit(code);
	}

	/** Leaves the package info as it is. */
	public static void filterPackageInfo(PackageInfo packageInfo)
	{
	}
}
