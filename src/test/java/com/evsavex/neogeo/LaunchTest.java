/*
 * Tests the launcher's unpacking end to end on Robolectric, with mounted external storage. phone
 * sets up the storage, launch builds a launcher, and unpacked pumps the main looper until the
 * launcher finishes or shows its Cancel button. The tests then check the files in the game folder,
 * the started intent or the failure screen. ExpansionFileLauncher reads the data from an expansion
 * file that the test writes with deliver. ClosedLauncher holds its unpacking thread so the test
 * can close the launcher partway through.
 */
package com.evsavex.neogeo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsavex.game.ouya.OuyaActivity;
import com.evsavex.installer.activities.DEInstallerActivity;
import com.evsavex.installer.packages.XAPKFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The start: the launcher unpacks the game data and opens the game screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	/** The launcher with the data delivered as an expansion file, the installer's default way. */
	public static class ExpansionFileLauncher extends InstallerActivity
	{
		/**
		 * Static and set by deliver to the written zip's length, so the expected size equals that
		 * of the file on disk.
		 */
		static long size;

		@Override
		protected DownloadType getDownloadType()
		{
			return DownloadType.Default;
		}

		@Override
		protected XAPKFile[] getXAPKFiles()
		{
			return new XAPKFile[] { new XAPKFile(true, 1, size, true, null) };
		}
	}

	/** The launcher, closed while it unpacks: its unpacking waits for that at the asset. */
	public static class ClosedLauncher extends InstallerActivity
	{
		static final CountDownLatch unpacking = new CountDownLatch(1);
		static final CountDownLatch closed = new CountDownLatch(1);

		@Override
		public AssetManager getAssets()
		{
			// Only calls from other threads are held, so the activity's own main-thread use of
			// assets goes on. The first such call signals unpacking and then waits on closed.
			if (Looper.myLooper() != Looper.getMainLooper())
				try
				{
					unpacking.countDown();
					closed.await();
				}
				catch (InterruptedException e)
				{
					throw new AssertionError(e);
				}
			return super.getAssets();
		}
	}

	File storage;
	File gameDir;

	@Before
	public void setUp()
	{
		storage = phone();
		// The package's files folder on external storage, where the unpacked data and the markers
		// are expected.
		gameDir = new File(storage, "Android/data/com.evsavex.neogeo/files");
	}

	/** The phone's part: external storage, mounted, with free space. */
	static File phone()
	{
		File storage = Environment.getExternalStorageDirectory();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Half of the 2^18 blocks are free; badDataIsRefused registers zero free blocks to make
		// room run out.
		ShadowStatFs.registerStats(storage, 1 << 18, 1 << 17, 1 << 17);
		return storage;
	}

	/** Launches and lets the unpacking end: the launcher finishes, or shows its failure. */
	static InstallerActivity launch(Class<? extends InstallerActivity> launcher) throws InterruptedException
	{
		return unpacked(Robolectric.buildActivity(launcher).setup().get());
	}

	static InstallerActivity unpacked(InstallerActivity activity) throws InterruptedException
	{
		Button button = activity.findViewById(R.id.pause_button);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;)
		{
			shadowOf(Looper.getMainLooper()).idle();
			// A failure shows Cancel on the pause button, so a visible button ends the wait just
			// as finishing does. After ten seconds the activity is returned as it stands.
			if (activity.isFinishing() || button != null && button.getVisibility() == View.VISIBLE)
				break;
			Thread.sleep(10);
		}
		return activity;
	}

	@Test
	public void launchUnpacksTheDataAndOpensTheGame() throws Exception
	{
		InstallerActivity launcher = launch(InstallerActivity.class);

		// the second entry's sizes follow its data, in a data descriptor
		for (String entry : new String[] { "roms/placeholder.txt", "data/placeholder.txt" })
			assertEquals("Placeholder game data: the real data is not here.\n",
					new String(Files.readAllBytes(new File(gameDir, entry).toPath()), UTF_8));
		assertTrue(new File(gameDir, "roms/.nomedia").exists());
		// A hidden file named after the version 1 expansion file marks the unpacking as done.
		assertTrue(new File(gameDir, ".main.1.com.evsavex.neogeo.obb").exists());
		assertTrue(new File(gameDir, ".nomedia").exists());
		assertTrue(launcher.isFinishing());
		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertEquals(OuyaActivity.class.getName(), game.getComponent().getClassName());
	}

	@Test
	public void launchLoadsTheTexts() throws Exception
	{
		launch(InstallerActivity.class);

		assertEquals("Waiting for the other player…", DEInstallerActivity.getString("title_wait"));
		assertEquals("no_such_text", DEInstallerActivity.getString("no_such_text"));
	}

	@Test
	public void secondLaunchOpensTheGameWithoutUnpacking() throws Exception
	{
		launch(InstallerActivity.class);
		File data = new File(gameDir, "roms/placeholder.txt");
		assertTrue(data.delete());

		// The launcher is only created here: a finished unpacking is expected to make it finish
		// and open the game at once.
		InstallerActivity again = Robolectric.buildActivity(InstallerActivity.class).create().get();

		assertTrue(again.isFinishing());
		assertEquals(OuyaActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// The deleted file stays missing, so the marker alone decides and the data is not checked
		// again.
		assertFalse(data.exists());
	}

	@Test
	public void launcherClosedWhileUnpackingLeavesNoMarker() throws Exception
	{
		ActivityController<ClosedLauncher> launcher = Robolectric.buildActivity(ClosedLauncher.class).setup();
		// Waits until the unpacking thread reaches the assets, closes the launcher while that
		// thread is held, and only then lets the thread go on.
		ClosedLauncher.unpacking.await();
		launcher.pause().stop().destroy();
		ClosedLauncher.closed.countDown();
		unpacked(launcher.get());

		assertFalse(new File(gameDir, ".main.1.com.evsavex.neogeo.obb").exists());
		assertFalse(new File(gameDir, ".nomedia").exists());
	}

	@Test
	public void badDataIsRefused() throws Exception
	{
		// an entry whose CRC does not match its data
		deliver(zip("roms/game.bin", true));
		assertFailure(launch(ExpansionFileLauncher.class), R.string.text_validation_failed);
		assertFalse(new File(gameDir, ".nomedia").exists());

		// an entry whose name leads outside the game folder
		deliver(zip("../../escaped.bin", false));
		assertFailure(launch(ExpansionFileLauncher.class), R.string.text_validation_failed);
		assertFalse(new File(gameDir, "../../escaped.bin").exists());

		// too little free space; last, as the installer keeps that it ran out
		ShadowStatFs.registerStats(storage, 1 << 18, 0, 0);
		assertFailure(launch(InstallerActivity.class), R.string.install_no_space);
	}

	/** The failure text, a Cancel button, and no game. */
	static void assertFailure(InstallerActivity launcher, int text)
	{
		assertEquals(launcher.getString(text), ((TextView) launcher.findViewById(R.id.status_text)).getText().toString());
		Button cancel = launcher.findViewById(R.id.pause_button);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals(launcher.getString(android.R.string.cancel), cancel.getText().toString());
		assertFalse(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	/** Puts the expansion file where the installer looks for it. */
	void deliver(byte[] zip) throws IOException
	{
		File obb = new File(storage, "Android/obb/com.evsavex.neogeo/main.1.com.evsavex.neogeo.obb");
		obb.getParentFile().mkdirs();
		// Android/obb under the package name, with Android's main expansion name for version 1:
		// the place Helpers.generateSaveFileName gives.
		Files.write(obb.toPath(), zip);
		ExpansionFileLauncher.size = zip.length;
	}

	/** A zip of one entry; with a bad CRC, the central directory's CRC is changed. */
	static byte[] zip(String name, boolean badCrc) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry(name));
			// ZipOutputStream deflates by default and writes the CRC in a data descriptor after
			// the data. The local header holds none, so only the central directory entry carries a
			// CRC to change.
			zip.write("game data".getBytes(UTF_8));
		}
		byte[] data = bytes.toByteArray();
		// Searches backward for the central directory header signature, P K 1 2. With one entry
		// there is one match, and nothing is searched when badCrc is false.
		for (int i = data.length - 4; badCrc && i >= 0; i--)
			if (data[i] == 'P' && data[i + 1] == 'K' && data[i + 2] == 1 && data[i + 3] == 2)
			{
				// Byte 16 of a central directory header is the first byte of its CRC-32, after the
				// signature and six two-byte fields. Flipping its low bit makes the stored CRC
				// disagree with the data.
				data[i + 16] ^= 1;
				break;
			}
		return data;
	}
}
