/*
 * Routes key, D-pad and stick input from a Cocos2d-x GL surface into native game code. Whitelisted
 * key presses and releases, left-stick moves, and D-pad presses made from hat or stick axes are
 * each queued onto the GL thread. There the Android device id is turned into a player index and a
 * device kind before the native call. Four GamePad slots remember each player's last stick
 * position and held D-pad directions, so only changes are forwarded and each synthetic press is
 * paired with a release. Pausing the view also pauses the native game.
 */
package com.evsavex.game.base.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evsavex.game.base.activities.DEMainActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import tv.ouya.console.api.OuyaController;

public class DEGLSurfaceView extends Cocos2dxGLSurfaceView {

    /**
     * Per-player memory of the last forwarded left-stick position and of which D-pad directions
     * are currently reported as held. processJoystickInput and processDPadMotion compare against
     * it, so unchanged input sends nothing.
     */
    private class GamePad {
        public float lTS_prevX, lTS_prevY;
        public boolean dPAD_LEFT, dPAD_RIGHT, dPAD_UP, dPAD_DOWN;

        GamePad() {
            lTS_prevX = lTS_prevY = 0;
            dPAD_LEFT = dPAD_RIGHT = dPAD_UP = dPAD_DOWN = false;
        }

        /**
         * Motion kinds accepted by processMotion, which rejects any other value; within this class
         * only MOTION_LEFT_THUMBSTICK is ever sent.
         */
        public static final int MOTION_LEFT_THUMBSTICK = 1;
        public static final int MOTION_RIGHT_THUMBSTICK = 2;
        public static final int MOTION_TRIGGERS = 3;
    }

    /**
     * Read once per view and used to gate InputDevice and MotionEvent methods that older platform
     * levels lack.
     */
    final int ANDROID_API_VERSION = android.os.Build.VERSION.SDK_INT;
    /**
     * These are reached only from runnables queued onto the GL thread. Their argument order
     * (device kind first, then key or motion) differs from the Java wrappers that call them, and
     * their boolean results are ignored.
     */
    private static native boolean nativeOnKeyDown(int deviceID, int iKey, int padNum);
    private static native boolean nativeOnKeyUp(int deviceID, int iKey, int padNum);
    private static native boolean nativeProcessMotion(int deviceID, int motion, float X, float Y, int padNum);

    /**
     * Device kinds passed to native code in place of the Android device id. guessDevice yields
     * only DEVICE_ID_UNKNOWN or DEVICE_ID_SAMSUNG, and DEVICE_ID_UNKNOWN also serves as the device
     * id when a key callback arrives without an event.
     */
    public static final int DEVICE_ID_UNKNOWN = -1;
    public static final int DEVICE_ID_TOUCH = 1;
    public static final int DEVICE_ID_XPERIA = 2;
    public static final int DEVICE_ID_MOGA = 3;
    public static final int DEVICE_ID_GOOGLE = 4;
    public static final int DEVICE_ID_SAMSUNG = 5;
    public static final int DEVICE_ID_MOJO = 6;
    public static final int DEVICE_ID_IOS = 7;
    public static final int DEVICE_ID_GAMESTICK = 8;
    public static final int DEVICE_ID_OUYA = 9;
    public static final int DEVICE_ID_SHIELD = 10;
    public static final int DEVICE_ID_AMAZON_SBOX = 11;
    public static final int DEVICE_ID_ANDROID_TV = 12;
    public static final int DEVICE_ID_FORGE = 13;

    /**
     * One slot per player index. Its length must stay equal to MAX_GAMEPADS, because callers
     * bound-check pNum against that constant before indexing.
     */
    private GamePad[] DPadList = new GamePad[] {new GamePad(), new GamePad(), new GamePad(), new GamePad()};
    static final int MAX_GAMEPADS = 4;

    public DEGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Pauses the native game after the GL surface itself pauses; onResume does not resume it here.
     */
    public void onPause() {
        super.onPause();
        DEMainActivity.nativePauseGame();
    }

    public void onResume() {
        super.onResume();
    }

    // Counts the game controllers listed before the given device; 0 if the device is not listed
    @TargetApi(9)
    private int getPlayerFromOuyaID(int deviceID) {
        // For ids [3, 5, 8], where 3 is a gamepad, 5 a keyboard and 8 the target, one controller
        // is counted before 8 is reached, so the result is 1. An id that is not listed also yields
        // 0, the same as the first controller.
        int currentPlayer = 0;
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int k : deviceIds) {
            if (k == deviceID)
                return currentPlayer;

            InputDevice dev = InputDevice.getDevice(k);
            if (dev != null) {
                int src = dev.getSources();
                if ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                        || (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                    currentPlayer++;
                }
            }
        }
        return 0;
    }

    //get player index from device/controller
    public int getPlayerFromDeviceID(int deviceID) {

        //get player
        int player = OuyaController.getPlayerNumByDeviceId(deviceID);

        // A result of -1 from OuyaController means no player was found, so the platform's own
        // numbering is used instead, but only for joystick or gamepad sources. Other sources keep
        // -1, which the motion paths then reject with their range check.
        if (player == -1) {
            InputDevice dev = InputDevice.getDevice(deviceID);
            if (dev == null) {
                return 0;
            }

            int src = dev.getSources();
            if ((src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    || (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                try {
                    // Controller numbers start at 1, so controller 1 becomes player 0. On
                    // platforms without getControllerNumber the call throws NoSuchMethodError, and
                    // the position count from getPlayerFromOuyaID is used instead.
                    player = dev.getControllerNumber() - 1;
                } catch (NoSuchMethodError e) {
                    player = getPlayerFromOuyaID(deviceID);
                }
            }
        }

        return player;
    }

    /**
     * Classifies the controller from its vendor and product ids, which are read only on KitKat or
     * later. A missing device, an older platform or any other id pair gives DEVICE_ID_UNKNOWN.
     */
    public int guessDevice(int deviceID) {

        int gd = DEVICE_ID_UNKNOWN;

        //get controller type
        InputDevice dev = InputDevice.getDevice(deviceID);
        if (dev != null && ANDROID_API_VERSION >= Build.VERSION_CODES.KITKAT) {
            int vendorID = dev.getVendorId();
            int productId = dev.getProductId();

            // Only this exact vendor and product pair maps to DEVICE_ID_SAMSUNG.
            if (vendorID == 0x4E8) {
                if (productId == 0xA000)
                    gd = DEVICE_ID_SAMSUNG;
            }

        }

        return gd;
    }

    /**
     * Rewrites BACK or 0 pressed with Alt held into KEYCODE_0, so both reach native code as the
     * same key. Without Alt, BACK passes through unchanged.
     */
    private final int getXPERIAKeyCode (int keyCode, KeyEvent keyEvent) {
        int newKeyCode = keyCode;
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_0) && keyEvent.isAltPressed()) {
            newKeyCode = KeyEvent.KEYCODE_0;
        }

        return newKeyCode;
    }


    /**
     * Reorders the Java arguments into the native order: device kind, key, player.
     */
    private final void DE_HandleKeyDown(int keyCode, int deviceID, int pNum) {
        DEGLSurfaceView.nativeOnKeyDown(deviceID, keyCode, pNum);
    }

    /**
     * The device kind and the player are computed inside the runnable, on the GL thread, when it
     * runs, not at the time of the key event.
     */
    private void internKeyDown(final int keyCode, final int deviceID) {
        queueEvent(new Runnable() {
            public void run() {
                DE_HandleKeyDown(keyCode, guessDevice(deviceID), getPlayerFromDeviceID(deviceID));
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event != null) {

            // The repeat branch below checks the original keyCode; the answer is the same because
            // BACK and 0 are both whitelisted.
            int newKeyCode = getXPERIAKeyCode(keyCode, event);
            // Auto-repeats of known keys are consumed without being forwarded, so native code
            // gets one down per press.
            int repeatCount = event.getRepeatCount();
            if (repeatCount == 0)
                handled = processKeyDown(newKeyCode, event.getDeviceId());
            else if (validKeyCode(keyCode))
                handled = true;
        } else {
            // Without an event there is no device id, so DEVICE_ID_UNKNOWN is used and no repeat
            // filtering applies.
            handled = processKeyDown(keyCode, DEVICE_ID_UNKNOWN);
        }

        // Unlisted keys, such as volume keys, fall through to the superclass so the system still
        // handles them.
        if (!handled)
            return super.onKeyDown(keyCode, event);

        return handled;
    }

    /**
     * Forwards only the keys in this whitelist and returns true for them; anything else returns
     * false without queueing. The list must stay identical to processKeyUp and validKeyCode, or a
     * key's repeats could be swallowed while its first press is passed on, or the reverse.
     */
    public boolean processKeyDown(final int keyCode, final int deviceID)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:

            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                break;
            default:
                return false;
        }

        internKeyDown(keyCode, deviceID);

        return true;
    }

    /**
     * Same reordering as DE_HandleKeyDown, applied to the release call.
     */
    private final void DE_HandleKeyUp(int keyCode, int deviceID, int pNum) {
        DEGLSurfaceView.nativeOnKeyUp(deviceID, keyCode, pNum);
    }

    public void internKeyUp(final int keyCode, final int deviceID) {
        queueEvent(new Runnable() {
            public void run() {

                DE_HandleKeyUp(keyCode, guessDevice(deviceID), getPlayerFromDeviceID(deviceID));
            }
        });
    }

    /**
     * Mirrors onKeyDown, including the Alt rewrite, so a release reaches native code with the same
     * key code as its press.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event != null) {
            int newKeyCode = getXPERIAKeyCode(keyCode, event);
            int repeatCount = event.getRepeatCount();
            if (repeatCount == 0)
                handled = processKeyUp(newKeyCode, event.getDeviceId());
            else if (validKeyCode(keyCode))
                handled = true;
        } else {
            handled = processKeyUp(keyCode, DEVICE_ID_UNKNOWN);
        }

        if (!handled)
            return super.onKeyUp(keyCode, event);

        return handled;
    }

    /**
     * Same whitelist as processKeyDown. processDPadMotion also calls this directly to release its
     * synthetic D-pad presses.
     */
    public boolean processKeyUp(final int keyCode, final int deviceID) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:

            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                break;
            default:
                return false;
        }

        internKeyUp(keyCode, deviceID);

        return true;
    }

    /**
     * Native order is device kind, motion kind, x, y, player.
     */
    private final void DE_HandleMotion(int motion, int deviceID, float left_x, float left_y, int pNum) {
        DEGLSurfaceView.nativeProcessMotion(deviceID, motion, left_x, left_y, pNum);
    }

    @TargetApi(12)
    private final float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) {
        // If the device has no range for this axis on the event's source, the result is 0. A
        // negative historyPos reads the current sample rather than a historical one.
        final InputDevice.MotionRange range =
                device.getMotionRange(axis, event.getSource());

        // A joystick at rest does not always report an absolute position of
        // (0,0). Use the getFlat() method to determine the range of values
        // bounding the joystick axis center.
        if (range != null) {
            final float flat = range.getFlat();
            final float value =
                    historyPos < 0 ? event.getAxisValue(axis):
                            event.getHistoricalAxisValue(axis, historyPos);

            // Ignore axis values that are within the 'flat' region of the
            // joystick axis center.
            if (Math.abs(value) > flat) {
                // Example: with flat 0.1, a reading of 0.05 or exactly 0.1 returns 0, while 0.4
                // returns 0.4. Values past the dead zone are not rescaled.
                return value;
            }
        }
        return 0;
    }

    @TargetApi(12)
    private void processJoystickInput(final MotionEvent event, int historyPos) {
        // Axis APIs need API level 12, so older platforms ignore the event.
        if (event == null || ANDROID_API_VERSION < Build.VERSION_CODES.HONEYCOMB_MR1)
            return;

        final int deviceID = event.getDeviceId();
        final int pNum = getPlayerFromDeviceID(deviceID);
        // Drops input whose player index falls outside the four slots, including the -1 returned
        // for unrecognised devices.
        if (pNum < 0 || pNum >= MAX_GAMEPADS)
            return;

        final InputDevice inputDevice = event.getDevice();
        if (inputDevice == null)
            return;

        float X = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_X, historyPos);
        float Y = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_Y, historyPos);


        // Only changes are forwarded, and the new values are stored, so a stick returning into its
        // dead zone sends one (0, 0) and then stays silent. For example, with previous (0, 0), a
        // reading of (0.5, 0) is sent once, and a repeat of (0.5, 0) sends nothing.
        if ((DPadList[pNum].lTS_prevX != X || DPadList[pNum].lTS_prevY != Y)) {
            processMotion(GamePad.MOTION_LEFT_THUMBSTICK, deviceID, X, Y);
            DPadList[pNum].lTS_prevX = X;
            DPadList[pNum].lTS_prevY = Y;
        }
    }

    @TargetApi(12)
    private void processDPadMotion(final MotionEvent event, boolean isJoyStick) {
        if (event == null || ANDROID_API_VERSION < Build.VERSION_CODES.HONEYCOMB_MR1)
            return;

        final int deviceID = event.getDeviceId();
        final int pNum = getPlayerFromDeviceID(deviceID);
        if (pNum < 0 || pNum >= MAX_GAMEPADS)
            return;

        float hatX, hatY;
        // With isJoyStick the stick axes are read with dead-zone filtering; otherwise the hat axes
        // are read raw.
        if (isJoyStick) {
            final InputDevice inputDevice = event.getDevice();
            if (inputDevice == null)
                return;

            hatX = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_X, -1);
            hatY = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_Y, -1);
        } else {

            hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        }

        // Only exactly -1 or 1 presses a direction, which for stick axes means full deflection. A
        // value strictly between them releases whatever is held on that axis, and values outside
        // [-1, 1] or NaN leave the state unchanged. Switching sides releases the opposite
        // direction before pressing the new one, so native code never sees both held at once.
        if (Float.compare(hatX, -1.0f) == 0) {
            if (DPadList[pNum].dPAD_RIGHT) {
                DPadList[pNum].dPAD_RIGHT = false;
                processKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, deviceID);
            }

            if (!DPadList[pNum].dPAD_LEFT) {
                DPadList[pNum].dPAD_LEFT = true;
                processKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, deviceID);
            }

        } else if (Float.compare(hatX, 1.0f) == 0) {
            if (DPadList[pNum].dPAD_LEFT) {
                DPadList[pNum].dPAD_LEFT = false;
                processKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, deviceID);
            }

            if (!DPadList[pNum].dPAD_RIGHT) {
                DPadList[pNum].dPAD_RIGHT = true;
                processKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, deviceID);
            }

        } else if (Float.compare(hatX, 1.0f) < 0 && Float.compare(hatX, -1.0f) > 0) {
            if (DPadList[pNum].dPAD_RIGHT) {
                DPadList[pNum].dPAD_RIGHT = false;
                processKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, deviceID);
            }

            if (DPadList[pNum].dPAD_LEFT) {
                DPadList[pNum].dPAD_LEFT = false;
                processKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, deviceID);
            }

        }

        // Negative Y counts as up, so -1 presses UP and 1 presses DOWN.
        if (Float.compare(hatY, -1.0f) == 0) {
            if (DPadList[pNum].dPAD_DOWN) {
                DPadList[pNum].dPAD_DOWN = false;
                processKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, deviceID);
            }

            if (!DPadList[pNum].dPAD_UP) {
                DPadList[pNum].dPAD_UP = true;
                processKeyDown(KeyEvent.KEYCODE_DPAD_UP, deviceID);
            }

        } else if (Float.compare(hatY, 1.0f) == 0) {
            if (DPadList[pNum].dPAD_UP) {
                DPadList[pNum].dPAD_UP = false;
                processKeyUp(KeyEvent.KEYCODE_DPAD_UP, deviceID);
            }
            if (!DPadList[pNum].dPAD_DOWN) {
                DPadList[pNum].dPAD_DOWN = true;
                processKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, deviceID);
            }

        } else if (Float.compare(hatY, 1.0f) < 0 && Float.compare(hatY, -1.0f) > 0) {
            if (DPadList[pNum].dPAD_DOWN) {
                DPadList[pNum].dPAD_DOWN = false;
                processKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, deviceID);
            }

            if (DPadList[pNum].dPAD_UP) {
                DPadList[pNum].dPAD_UP = false;
                processKeyUp(KeyEvent.KEYCODE_DPAD_UP, deviceID);
            }

        }
    }

    @TargetApi(12)
    private boolean hasDPADInput(final MotionEvent event) {
        // With a 0.5 threshold, a hat pushed in any direction counts and a centred hat (0) does
        // not; for example, hatX = -1 returns true.
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

        return (Math.abs(hatX) > 0.5f || Math.abs(hatY) > 0.5f);
    }


    public boolean onGenericMotionEvent(final MotionEvent event) {
        if (event == null)
            return super.onGenericMotionEvent(event);

        // D-pad-source events are turned into key presses but still passed to the superclass,
        // whose result is returned.
        if ((event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
            processDPadMotion(event, false);
        } else if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {

            // Hat input takes priority over the stick axes. The configured flag then picks analog
            // stick events, after a centred hat releases what it held, or keys made from the stick.
            if (hasDPADInput(event)) {
                processDPadMotion(event, false);
            } else if (!DEMainActivity.mProcessMotionAsKey) {
                // Here the hat is at or near centre, so this call only releases D-pad directions
                // held from earlier hat input before the stick is reported as analog motion.
                processDPadMotion(event, false);
                processJoystickInput(event, -1);
            } else {
                processDPadMotion(event, true);
            }

            // Joystick move events are always consumed; other joystick actions go on to the
            // superclass.
            return true;

        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * The device kind and player are looked up when this runnable runs on the GL thread.
     */
    private void internMotion(final int motion, final int deviceID, final float x, final float y) {
        queueEvent(new Runnable() {
            public void run() {
                DE_HandleMotion(motion, guessDevice(deviceID), x, y, getPlayerFromDeviceID(deviceID));
            }
        });
    }

    public boolean processMotion(final int motion, final int deviceID, final float left_x, final float left_y) {
        switch (motion) {
            case GamePad.MOTION_LEFT_THUMBSTICK:
            case GamePad.MOTION_RIGHT_THUMBSTICK:
            case GamePad.MOTION_TRIGGERS:
                break;
            default:
                return false;
        }

        // This runnable queues again through internMotion, so the native motion call waits behind
        // any events queued in between. Y is negated on the way: a stick pushed down (positive
        // Android Y) arrives as negative, so 0.8 becomes -0.8.
        queueEvent(new Runnable() {
            public void run() {
                internMotion(motion, deviceID, left_x, -left_y);
            }
        });

        return true;
    }

    /**
     * Decides whether onKeyDown and onKeyUp swallow a key auto-repeat. It is true for exactly the
     * keys that processKeyDown forwards.
     */
    private boolean validKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_C:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_Y:

            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:

            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                return true;
            default:
                return false;
        }
    }
}
