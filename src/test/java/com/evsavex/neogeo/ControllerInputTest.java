/*
 * Sends key and generic motion events into the game screen and checks which engine calls they
 * produce, read from the log through GameScreenTest. Each test starts the game and notes how many
 * calls the engine already had. It then dispatches its events and compares only the calls that
 * came after that count. Motion events are built by hand. For the stick tests a gamepad is
 * registered with the input manager and attached to each event, so the screen sees its controller
 * number.
 */
package com.evsavex.neogeo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evsavex.game.ouya.OuyaActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Controller input on the game screen, through DEGLSurfaceView to the engine. */
@RunWith(RobolectricTestRunner.class)
public class ControllerInputTest
{
	/** What the engine received since the given count of calls. */
	static List<String> since(int count)
	{
		List<String> calls = GameScreenTest.engine();
		// The count must come from the same log, taken earlier. Because the log only grows, the
		// sublist then holds just the new calls.
		return calls.subList(count, calls.size());
	}

	static MotionEvent motion(int deviceId, int source, float x, float y, int xAxis, int yAxis)
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
		coords[0].setAxisValue(xAxis, x);
		coords[0].setAxisValue(yAxis, y);
		// Builds one pointer with the move action, the given device id and source, and both axis
		// values set on its coordinates; the remaining fields are zero or one.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, deviceId, 0, source, 0);
	}

	@Test
	public void gameKeysReachTheEngine() throws Exception
	{
		OuyaActivity game = GameScreenTest.startGame().get();
		int before = GameScreenTest.engine().size();

		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));

		// no controller is known: unknown device type, first player
		assertEquals(Arrays.asList("nativeOnKeyDown(-1, 96, 0)", "nativeOnKeyUp(-1, 96, 0)"), since(before));
	}

	@Test
	public void onlyFirstPressesOfGameKeysAreForwarded() throws Exception
	{
		OuyaActivity game = GameScreenTest.startGame().get();
		int before = GameScreenTest.engine().size();

		// an auto-repeat is taken, not forwarded
		assertTrue(game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 1)));
		// Alt+Back arrives as key 0
		game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, KeyEvent.META_ALT_ON));
		// a key outside the game's set goes to the default handling
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

		// Of the three presses, only Alt+Back yields a call, as KEYCODE_0 (7).
		assertEquals(Arrays.asList("nativeOnKeyDown(-1, 7, 0)"), since(before));
	}

	@Test
	public void hatMovesBecomeSingleKeyDownsAndUps() throws Exception
	{
		OuyaActivity game = GameScreenTest.startGame().get();
		int before = GameScreenTest.engine().size();

		// Traced: right presses 22, and the repeated right adds nothing. Left releases 22 and
		// presses 21, and centre releases 21. Up presses 19, and down releases 19 and presses 20.
		// Finally 0.5 on Y only releases 20, so a half deflection counts as centred. Seven moves
		// give eight calls.
		float[][] moves = { { 1, 0 }, { 1, 0 }, { -1, 0 }, { 0, 0 }, { 0, -1 }, { 0, 1 }, { 0, 0.5f } };
		for (float[] move : moves)
			game.dispatchGenericMotionEvent(motion(0, InputDevice.SOURCE_DPAD, move[0], move[1], MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y));

		assertEquals(Arrays.asList(
				"nativeOnKeyDown(-1, 22, 0)",
				"nativeOnKeyUp(-1, 22, 0)", "nativeOnKeyDown(-1, 21, 0)",
				"nativeOnKeyUp(-1, 21, 0)",
				"nativeOnKeyDown(-1, 19, 0)",
				"nativeOnKeyUp(-1, 19, 0)", "nativeOnKeyDown(-1, 20, 0)",
				"nativeOnKeyUp(-1, 20, 0)"), since(before));
	}

	/** A gamepad with a stick, registered as the second controller. */
	static InputDevice joystick(OuyaActivity game)
	{
		// Id 5 matches the device id that move gives its events. Controller number 2 appears as
		// player 1 in the engine calls.
		InputDevice joystick = new InputDevice.Builder().setId(5).setControllerNumber(2).setName("pad")
				.setSources(InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0)
				.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
		shadowOf(game.getSystemService(InputManager.class)).addInputDevice(joystick);
		return joystick;
	}

	static void move(OuyaActivity game, InputDevice joystick, float x, float y, int xAxis, int yAxis)
	{
		MotionEvent move = motion(5, InputDevice.SOURCE_JOYSTICK, x, y, xAxis, yAxis);
		// Attaches the registered gamepad to the event, so getDevice on it returns that gamepad
		// with its controller number and ranges.
		shadowOf(move).setDevice(joystick);
		game.dispatchGenericMotionEvent(move);
	}

	@Test
	public void stickMovesReachTheEngineWhenTheyChange() throws Exception
	{
		OuyaActivity game = GameScreenTest.startGame().get();
		InputDevice joystick = joystick(game);
		int before = GameScreenTest.engine().size();

		// The same position is sent twice; the second move changes nothing and yields no call.
		for (int i = 0; i < 2; i++)
			move(game, joystick, 0.5f, 0.25f, MotionEvent.AXIS_X, MotionEvent.AXIS_Y);

		// second player, left stick, up-positive
		assertEquals(Arrays.asList("nativeProcessMotion(-1, 1, 0.5, -0.25, 1)"), since(before));
	}

	@Test
	public void centredJoystickHatReleasesItsDirection() throws Exception
	{
		OuyaActivity game = GameScreenTest.startGame().get();
		InputDevice joystick = joystick(game);
		int before = GameScreenTest.engine().size();

		// Hat values from the joystick source become key presses like a D-pad's, but for player 1.
		// Centring releases 22 before the stick move is reported.
		move(game, joystick, 1, 0, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y);
		move(game, joystick, 0, 0, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y);
		move(game, joystick, 0.5f, 0.25f, MotionEvent.AXIS_X, MotionEvent.AXIS_Y);

		assertEquals(Arrays.asList("nativeOnKeyDown(-1, 22, 1)", "nativeOnKeyUp(-1, 22, 1)",
				"nativeProcessMotion(-1, 1, 0.5, -0.25, 1)"), since(before));
	}
}
