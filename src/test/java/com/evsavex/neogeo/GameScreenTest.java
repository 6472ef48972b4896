package com.evsavex.neogeo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evsavex.game.ouya.OuyaActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game screen, OuyaActivity, and what reaches the engine from it. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest
{
	/** What the engine stand-in received, in order. */
	static List<String> engine()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Emulator"))
			calls.add(item.msg);
		return calls;
	}

	@Test
	public void mediaBroadcastsReachTheEngineThroughTheSDCardHandler()
	{
		OuyaActivity game = Robolectric.buildActivity(OuyaActivity.class).create().get();

		game.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		game.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
		shadowOf(Looper.getMainLooper()).idle();

		List<String> calls = engine();
		assertEquals("nativeMount()", calls.get(calls.size() - 1));
		assertEquals("nativeUnmount()", calls.get(calls.size() - 2));
	}
}
