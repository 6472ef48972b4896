package com.buongiorno.wrapper;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the distribution wrapper's activity starter: hands the intent on to the activity.
 */
public class StartActivity
{
	public static void startActivity(Activity activity, Intent intent)
	{
		activity.startActivity(intent);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode)
	{
		activity.startActivityForResult(intent, requestCode);
	}
}
