/*
 * Drives the Bluetooth two-player layer end to end under Robolectric, with the shadow adapter as
 * the radio and shadow sockets as the other phone. Each test starts from a fresh
 * MultiplayerAndroid singleton and a started game activity. It walks the lobby's chain of enable,
 * discoverable, device-list and connecting activities by feeding results back through the game's
 * shadow activity. It then checks the engine calls that GameScreenTest.engine() records. The
 * game's writes come out of a socket's output sink and the test's bytes go in through its input
 * feeder, so read and send act as the other phone. Work on link threads is waited for with await,
 * which also idles the main looper.
 */
package com.evsavex.neogeo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evsavex.game.multiplayer.MultiplayerAndroid;
import com.evsavex.game.multiplayer.activities.ConnectingActivity;
import com.evsavex.game.multiplayer.activities.DeviceListActivity;
import com.evsavex.game.multiplayer.activities.DisconnectedAlert;
import com.evsavex.game.ouya.OuyaActivity;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

/** The Bluetooth two-player mode, on Robolectric's Bluetooth: it plays the radio and the other phone. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest
{
	/**
	 * The local adapter's address, set on the radio before the game starts; its String hash is the
	 * last number in CONNECTED.
	 */
	static final String OURS = "00:11:22:33:44:55";
	/** Its address hash is below ours, so our device list shows it. */
	static final String PEER = "00:11:22:33:44:44";

	MultiplayerAndroid multiplayer;
	ShadowBluetoothAdapter radio;
	/**
	 * Kept so a test can pause and resume the game screen, as the dialog test does.
	 */
	ActivityController<OuyaActivity> started;
	OuyaActivity game;
	/**
	 * Hands out the intents the game started for a result, and takes the results the test feeds
	 * back.
	 */
	ShadowActivity screen;

	/** A new process's multiplayer state, as each test is a new start of the app. */
	@Before
	public void newProcess() throws Exception
	{
		// Puts a new object into the private static instance by reflection, so sockets, link state
		// and dialogs of an earlier test don't carry over; Singleton() then returns this object.
		Constructor<MultiplayerAndroid> constructor = MultiplayerAndroid.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		Field instance = MultiplayerAndroid.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, constructor.newInstance());
		multiplayer = MultiplayerAndroid.Singleton();

		radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
		radio.setAddress(OURS);
		started = GameScreenTest.startGame();
		game = started.get();
		screen = shadowOf(game);
	}

	/**
	 * Checks the condition, and while it is false idles the main looper, sleeps 10 ms and checks
	 * again; fails once 5 seconds have passed.
	 */
	static void await(Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10))
		{
			GameScreenTest.idle();
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
		}
	}

	/**
	 * Exact match of one recorded engine call, such as "mpFailure()".
	 */
	static boolean received(String call)
	{
		return GameScreenTest.engine().contains(call);
	}

	/** The lobby with Bluetooth on and discoverable: it listens and opens the device list. */
	Intent lobby()
	{
		// With the radio already on and discoverable, ShowLobby skips both request steps and goes
		// straight to the device list; the first test shows the full chain.
		radio.setEnabled(true);
		radio.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		multiplayer.ShowLobby();
		return screen.getNextStartedActivityForResult().intent;
	}

	/** The other phone, as the radio knows it. */
	static BluetoothDevice peer()
	{
		// Named "Player 2" so that CONNECTED and the device list's row text match.
		BluetoothDevice peer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER);
		shadowOf(peer).setName("Player 2");
		return peer;
	}

	/**
	 * The engine call expected once a link is made: the peer's name, then the Java String hash
	 * codes of the peer's address and ours.
	 */
	static final String CONNECTED = "mpConnectedToPeer(Player 2, " + PEER.hashCode() + ", " + OURS.hashCode() + ")";

	/** The other phone connects to the game's listening socket; answers the other phone's end. */
	BluetoothSocket peerConnects() throws Exception
	{
		// The private listening socket exists only after the lobby has started listening, so
		// lobby() must come first.
		Field server = MultiplayerAndroid.class.getDeclaredField("mServerSocket");
		server.setAccessible(true);
		ShadowBluetoothServerSocket listening = Shadow.extract((BluetoothServerSocket) server.get(multiplayer));
		// The returned socket is the one the game accepts; its shadow streams let the test speak
		// as the other phone.
		return listening.deviceConnected(peer());
	}

	/** The other phone connects, and the link is made. */
	BluetoothSocket connect() throws Exception
	{
		Robolectric.buildActivity(DeviceListActivity.class, lobby()).setup();
		BluetoothSocket link = peerConnects();
		// connect() returns only after the game has reported the link, or fails after 5 seconds.
		await(() -> received(CONNECTED));
		return link;
	}

	static byte[] read(BluetoothSocket link, int count) throws Exception
	{
		byte[] bytes = new byte[count];
		InputStream wire = shadowOf(link).getOutputStreamSink();
		// Loops because one InputStream read may return fewer bytes than asked for.
		for (int done = 0; done < count;)
			done += wire.read(bytes, done, count - done);
		return bytes;
	}

	static void send(BluetoothSocket link, int... bytes) throws Exception
	{
		for (int b : bytes)
			shadowOf(link).getInputStreamFeeder().write(b);
		shadowOf(link).getInputStreamFeeder().flush();
	}

	@Test
	public void lobbyConnectsAndExchangesPackets() throws Exception
	{
		// Bluetooth is off, so the first request is to enable it; the radio is turned on before
		// the OK result so the lobby sees it on.
		multiplayer.ShowLobby();
		ShadowActivity.IntentForResult enable = screen.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		radio.setEnabled(true);
		screen.receiveResult(enable.intent, Activity.RESULT_OK, null);

		ShadowActivity.IntentForResult discoverable = screen.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
		// A cancelled discoverable request still leads on to the device list.
		screen.receiveResult(discoverable.intent, Activity.RESULT_CANCELED, null);

		Intent list = screen.getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		Robolectric.buildActivity(DeviceListActivity.class, list).setup();

		BluetoothSocket link = peerConnects();
		await(() -> received(CONNECTED));

		// The first two bytes are the header: they go out as 3, 0, the payload length 3 in
		// low-byte-first order.
		multiplayer.SendReliableData(new byte[] { 0, 0, 7, 8, 9 });
		assertArrayEquals(new byte[] { 3, 0, 7, 8, 9 }, read(link, 5));
		// Header 2, 0 and payload "hi"; the engine gets the payload as hex text, 6869 for 0x68
		// 0x69, and its length 2.
		send(link, 2, 0, 'h', 'i');
		await(() -> received("mpReceiveMiscData(6869, 2)"));

		// Disconnect(true) sends the 0xff 0xff marker, and ending the link ourselves reports no
		// mpDisconnected to the engine.
		multiplayer.Disconnect(true);
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xff }, read(link, 2));
		assertFalse(received("mpDisconnected()"));
	}

	@Test
	public void noOrRefusedBluetoothIsAFailure() throws Exception
	{
		// A device without Bluetooth fails at once, with no request activity.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		multiplayer.ShowLobby();
		assertTrue(received("mpFailure()"));

		// The flag is static on the shadow, so it is set back before the second case; refusing the
		// enable request is a second failure.
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		multiplayer.ShowLobby();
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, Collections.frequency(GameScreenTest.engine(), "mpFailure()"));
	}

	@Test
	public void deviceListShowsLowerAddressesOnceAndAnswersThePick() throws Exception
	{
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, lobby()).setup().get();
		radio.setEnabled(true);

		// without the permissions it asks; a refusal scans nothing and shows the scan button again
		String[] discovery = { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION };
		// The three permissions are asked for at setup, and nothing scans until they are granted.
		assertArrayEquals(discovery, shadowOf(devices).getLastRequestedPermission().requestedPermissions);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// One denial of three is enough to scan nothing.
		devices.onRequestPermissionsResult(1, discovery, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(View.VISIBLE, devices.findViewById(R.id.button_scan).getVisibility());
		devices.onRequestPermissionsResult(1, discovery, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals("Scanning for devices…", devices.getTitle().toString());

		// Four sightings: the peer twice and two unnamed devices; the two rows asserted below show
		// the repeat and 00:11:22:33:44:66 left out and 00:00:00:00:00:01 kept.
		for (BluetoothDevice found : Arrays.asList(peer(), peer(), ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), ShadowBluetoothDevice.newInstance("00:00:00:00:00:01")))
			devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		devices.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		GameScreenTest.idle();

		ListView rows = devices.findViewById(R.id.new_devices);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("Player 2 " + PEER, rows.getAdapter().getItem(0));
		assertEquals("Unknown device 00:00:00:00:00:01", rows.getAdapter().getItem(1));
		assertEquals("Select a device to connect", devices.getTitle().toString());
		assertEquals(View.VISIBLE, devices.findViewById(R.id.button_scan).getVisibility());

		// The list needs its child views before performItemClick can click row 0.
		shadowOf(rows).populateItems();
		shadowOf(rows).performItemClick(0);
		assertTrue(devices.isFinishing());
		// The pick returns the row's address, with the name before it dropped.
		assertEquals(PEER, shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void firstLinkWinsAndCancelStartsOver() throws Exception
	{
		Intent list = lobby();

		// the radio can't make the outgoing link: cancel starts over from the discoverable step
		radio.setEnabled(false);
		screen.receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, PEER));
		Intent connecting = screen.getNextStartedActivityForResult().intent;
		assertEquals(ConnectingActivity.class.getName(), connecting.getComponent().getClassName());
		// The test builds the connecting screen itself and feeds its result back to the game.
		ConnectingActivity wait = Robolectric.buildActivity(ConnectingActivity.class, connecting).setup().get();
		assertEquals("Connecting…", ((TextView) wait.findViewById(R.id.title_connecting)).getText().toString());
		wait.findViewById(R.id.button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(wait).getResultCode());
		// Connectable but no longer discoverable, so starting over asks for the discoverable step
		// again.
		radio.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
		screen.receiveResult(connecting, Activity.RESULT_CANCELED, null);
		Intent discoverable = screen.getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());

		// the outgoing link comes first; the incoming one is closed
		radio.setEnabled(true);
		screen.receiveResult(discoverable, Activity.RESULT_OK, null);
		list = screen.getNextStartedActivityForResult().intent;
		// Names the remote device before the game connects to it, so the expected CONNECTED text
		// matches.
		peer();
		screen.receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, PEER));
		await(() -> received(CONNECTED));
		// The incoming link arrives after the outgoing one is made; the game closes it and reports
		// the link only once.
		BluetoothSocket late = peerConnects();
		await(() -> !late.isConnected());
		assertEquals(1, Collections.frequency(GameScreenTest.engine(), CONNECTED));
	}

	@Test
	public void fetchPacketsHandsOutWholeQueuedPacketsInOrder() throws Exception
	{
		BluetoothSocket link = connect();

		// The 302 bytes leave a payload of 300, 0x012c, sent as 0x2c, 0x01; reading all 302 drains
		// the sink.
		multiplayer.SendUnreliableData(new byte[302]);
		assertArrayEquals(new byte[] { 0x2c, 0x01 }, Arrays.copyOf(read(link, 302), 2));

		// The first two packets carry the "ggpo" tag and are queued for FetchPackets; the untagged
		// 'x' goes to the engine as mpReceiveMiscData(78, 1), 0x78 being 'x'.
		send(link, 6, 0, 'g', 'g', 'p', 'o', 1, 2);
		send(link, 7, 0, 'g', 'g', 'p', 'o', 3, 4, 5);
		send(link, 1, 0, 'x');
		// The packets are read in order, so the last packet's call means the two before it are
		// already queued.
		await(() -> received("mpReceiveMiscData(78, 1)"));

		// room for the first packet only: the second waits for the next call
		byte[] data = new byte[6];
		// The tag is dropped and a new length header written: the 6-byte packet becomes 2, 0, 1,
		// 2, four bytes. The next needs five more, and 4 + 5 exceeds the 6-byte buffer, so it
		// waits.
		assertEquals(4, multiplayer.FetchPackets(data));
		assertArrayEquals(new byte[] { 2, 0, 1, 2 }, Arrays.copyOf(data, 4));
		assertEquals(5, multiplayer.FetchPackets(data));
		assertArrayEquals(new byte[] { 3, 0, 3, 4, 5 }, Arrays.copyOf(data, 5));
		// An empty queue gives 0.
		assertEquals(0, multiplayer.FetchPackets(data));
	}

	@Test
	public void peerMarkerOrOversizedPacketEndsTheLinkOnce() throws Exception
	{
		// The peer's 0xff 0xff marker ends the link; each connect() opens a new lobby on the same
		// singleton.
		send(connect(), 0xff, 0xff);
		await(() -> received("mpDisconnected()"));

		// Header 0x01, 0x10 reads low byte first as 0x1001, 4097 bytes, large enough that the game
		// drops the link.
		send(connect(), 0x01, 0x10);
		await(() -> Collections.frequency(GameScreenTest.engine(), "mpDisconnected()") == 2);
		// A second report after the link has ended reaches the engine no more.
		multiplayer.Disconnected("again");
		assertEquals(2, Collections.frequency(GameScreenTest.engine(), "mpDisconnected()"));
	}

	@Test
	public void disconnectDialogsShowTheTextsAndAnswer() throws Exception
	{
		multiplayer.ShowDisconnectDialog();
		GameScreenTest.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The other player has disconnected.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameScreenTest.idle();
		assertTrue(received("mpHideDisconnectDialog()"));

		// Takes a string resource name and shows that string's text.
		multiplayer.ShowCustomDisconnectDialog("title_connecting");
		GameScreenTest.idle();
		assertEquals("Connecting…", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		multiplayer.ShowFGDisconnectDialog();
		GameScreenTest.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		GameScreenTest.idle();
		assertTrue(received("mpExit()"));

		multiplayer.ShowWaitDialog();
		GameScreenTest.idle();
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Waiting for the other player…", shadowOf(waiting).getMessage().toString());
		// the game screen comes back: the dialog moves to it
		started.pause().resume();
		GameScreenTest.idle();
		AlertDialog moved = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(waiting.isShowing());
		multiplayer.HideWaitDialog();
		assertFalse(moved.isShowing());
		// hidden before the UI thread builds it: it never shows
		Thread game = new Thread(multiplayer::ShowWaitDialog);
		game.start();
		game.join();
		multiplayer.HideWaitDialog();
		GameScreenTest.idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		multiplayer.ShowDisconnectAlert();
		Intent alert = screen.getNextStartedActivityForResult().intent;
		DisconnectedAlert menu = Robolectric.buildActivity(DisconnectedAlert.class, alert).setup().get();
		menu.findViewById(R.id.button_menu).performClick();
		// The alert's result code goes back to the game, which counts as a second exit.
		screen.receiveResult(alert, shadowOf(menu).getResultCode(), null);
		assertEquals(2, Collections.frequency(GameScreenTest.engine(), "mpExit()"));
	}
}
