/*
 * Runs the app end to end on Robolectric and prints what it shows, without asserting anything. The
 * launcher is built and taken through its lifecycle. The main looper is then pumped until the
 * launcher finishes or ten seconds pass. The launcher's screen is printed as a view tree and the
 * game folder as a file tree. The intent the launcher started then builds the game screen, and the
 * calls logged under the Emulator tag are printed last.
 */
package com.evsavex.neogeo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app in its host, Robolectric, as a phone does: the launcher through its lifecycle,
 * the unpacking, then the game screen that the launcher opens. Prints what each screen shows and
 * what the engine received. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// the phone's part: external storage, mounted, with free space
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Half of the 2^18 blocks are free and available, so the installer finds room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 18, 1 << 17, 1 << 17);

		Activity launcher = Robolectric.buildActivity(InstallerActivity.class).setup().get();
		// The unpacking runs off the main thread and posts its results back, so the main looper is
		// idled again and again. The short sleeps let that thread go on, and ten seconds bound the
		// wait.
		for (long end = System.currentTimeMillis() + 10000; !launcher.isFinishing() && System.currentTimeMillis() < end;)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		show(launcher);
		System.out.println("game folder:");
		list(new File(Environment.getExternalStorageDirectory(), "Android/data/" + launcher.getPackageName() + "/files"), "  ");

		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (next == null)
			throw new AssertionError("the launcher opened no game");
		// asSubclass throws a ClassCastException if the started component is not an Activity.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		show(Robolectric.buildActivity(screen, next).setup().get());

		System.out.println("engine received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Emulator"))
			System.out.println("  " + item.msg);
	}

	private static void show(Activity activity)
	{
		System.out.println(activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + " shows:");
		show(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void show(View view, String indent)
	{
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Buttons are TextViews too, so their labels are printed as well.
		System.out.println(indent + view.getClass().getSimpleName() + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private static void list(File dir, String indent)
	{
		for (File file : dir.listFiles())
		{
			System.out.println(indent + file.getName() + (file.isDirectory() ? "/" : " (" + file.length() + " bytes)"));
			if (file.isDirectory())
				list(file, indent + "  ");
		}
	}
}
