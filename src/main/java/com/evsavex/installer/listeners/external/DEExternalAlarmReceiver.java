package com.evsavex.installer.listeners.external;

import android.os.Bundle;

/**
 * Reports of an external download.
 */
public class DEExternalAlarmReceiver
{
	public interface Receiver
	{
		public void onReceiveResult(int resultCode, Bundle resultData);
	}
}
