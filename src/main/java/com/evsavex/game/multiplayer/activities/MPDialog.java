/*
 * Base for the multiplayer dialogs: from onCreate until onDestroy it calls
 * MultiplayerAndroid.mpIdle every 500 ms on the thread that created the activity.
 */
package com.evsavex.game.multiplayer.activities;

import android.os.Bundle;
import android.os.Handler;

import com.buongiorno.wrapper.SuperStartActivity;
import com.evsavex.game.multiplayer.MultiplayerAndroid;

public class MPDialog extends SuperStartActivity
{
	private Handler handler = new Handler();

	private Runnable idleTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Run idle task and reschedule itself
			MultiplayerAndroid.mpIdle();
			// Re-posting itself keeps the loop alive; removeCallbacks in onDestroy is what ends
			// it.
			handler.postDelayed(idleTask, 500);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler.postDelayed(idleTask, 500);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		handler.removeCallbacks(idleTask);
	}
}
