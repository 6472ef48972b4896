package tv.ouya.console.api;

import android.content.Context;

/**
 * Plain stand-in for the OUYA console's controller API: no OUYA console and no OUYA controller
 * are here.
 */
public class OuyaController
{
	public static void init(Context context)
	{
	}

	/** -1: the device is no OUYA controller. */
	public static int getPlayerNumByDeviceId(int deviceId)
	{
		return -1;
	}
}
