/*
 * Base activity for a Cocos2d-x game: it loads the native "Emulator" library, creates storage
 * directories and hands them to native code, picks the third-party store that backs all social
 * features, and hosts an optional overlay WebView. onCreate has to choose a store before any other
 * setup runs, and every later lifecycle callback and social method then calls mStoreInUse without
 * checking it. The static instance field is set in onCreate and cleared in onDestroy, so the
 * static entry points can reach the live activity; each one returns early, false or "" while it is
 * null. Dialogs, most store calls and all WebView changes go through runOnUiThread, and subclasses
 * supply game-specific data through abstract and overridable hooks.
 */
package com.evsavex.game.base.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.buongiorno.wrapper.util.Utils;
import com.evsavex._3rdParty._3rdPartyStore;
import com.evsavex._3rdParty.impls.store._3rdPartyStore_Standalone;
import com.evsavex._3rdParty.interfaces._3rdPartySocialInterface;
import com.evsavex.game.base.views.DEGLSurfaceView;
import com.evsavex.game.multiplayer.MultiplayerAndroid;
import com.evsavex.installer.activities.DEInstallerActivity;
import com.evsavex.neogeo.R;
import com.evsavex.utils.SDCardHandler;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Base class that takes care of initializing the main C++ part of the game,
 * the OpenGL renderer as well as all external stuff like the Social / Store features.
 */

public abstract class DEMainActivity extends Cocos2dxActivity implements _3rdPartySocialInterface {

    private static String LOG_TAG = "DEMAinActivity";
    /**
     * Shared across activity instances; initStoreInUse adopts it only when its isEnabled() reports
     * true.
     */
    public static  _3rdPartyStore_Standalone mExtStandalone = new _3rdPartyStore_Standalone();

    protected static String ERROR__INIT = "An error occured. Your device might be incompatible with the game.\nPlease contact support@studio.example to get a refund.";

    /**
     * Controller ids. Within this class guessControllerId can only return TOUCH, XPERIA,
     * AMAZON_SBOX or ANDROID_TV.
     */
    public static final int CONTROLLER_TOUCH = 1;
    public static final int CONTROLLER_XPERIA = 2;
    public static final int CONTROLLER_MOGA = 3;
    public static final int CONTROLLER_GOOGLE = 4;
    public static final int CONTROLLER_SAMSUNG = 5;
    public static final int CONTROLLER_MOJO = 6;
    public static final int CONTROLLER_IOS = 7;
    public static final int CONTROLLER_GAMESTICK = 8;
    public static final int CONTROLLER_OUYA = 9;
    public static final int CONTROLLER_SHIELD = 10;
    public static final int CONTROLLER_AMAZON_SBOX = 11;
    public static final int CONTROLLER_ANDROID_TV = 12;
    public static final int CONTROLLER_FORGE = 13;

    /**
     * Empty until onCreate copies the subclass value from getGameUUID().
     */
    public static String mGameUUID = "";
    /**
     * Static default that onCreate replaces with the subclass value from getProcessMotionAsKey().
     */
    public static boolean mProcessMotionAsKey = true;
    
    protected int mProps_Social = -1;
    protected int mProps_GooglePlay = -1;
    protected int mProps_Amazon = -1;
    protected int mProps_TStore = -1;
    protected int mProps_WorkerBee = -1;

    /**
     * Stays null when initStoreInUse finds no enabled store, and onCreate then finishes the
     * activity. Every other method assumes it is set.
     */
    protected _3rdPartyStore mStoreInUse = null;

    /**
     * Created, replaced and destroyed only on the UI thread, by displayWebView and removeWebView.
     * Null whenever no web page is shown.
     */
    private WebView m_webView;
    /**
     * Full-screen container that onCreate places over the game view. WebViews are added to it and
     * removed from it.
     */
    private LinearLayout m_webLayout;
    /**
     * Created in onCreate and passed to unregisterReceiver in onDestroy, so it has to be a
     * registered BroadcastReceiver. onResume reads its mounted flag.
     */
    private SDCardHandler sdcard;

    /**
     * Set in onCreate and cleared in onDestroy. All static helpers in this class go through it.
     */
    public static DEMainActivity instance = null;

    /**
     * The standalone store is the only candidate. When it is disabled, mStoreInUse stays null, the
     * achievement and leaderboard builders are skipped and false is returned. When it is enabled,
     * the two subclass builders run after mStoreInUse has been assigned.
     */
    private boolean initStoreInUse() {
        if(mExtStandalone.isEnabled())
        {
            mExtStandalone.init(this, -1);
            mStoreInUse = mExtStandalone;
        }

        if(mStoreInUse != null)
        {
            buildAchievementsList();
            buildLeaderboardsList();
            return true;
        } else
            return false;
    }

    static {

        // Runs once when the class is first loaded. Every native method declared below throws
        // UnsatisfiedLinkError unless this load succeeds.
        try {
            System.loadLibrary("Emulator");
        }
        catch (UnsatisfiedLinkError e)
		{
			Log.i("LOAD LIB", "FAILED LOADING LIB IN - MAIN ACTIVITY -" + e);

			// A dialog needs a live activity as its context. Without one, the process exits
			// immediately.
			if ( instance != null )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				builder.setMessage(ERROR__INIT).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The user can only leave the non-cancelable dialog through this button,
						// which ends the process.
						Utils.exit(0);
					}
				});
				builder.show();
				
			}
			else
			{
				Utils.exit(0);
			}


		}
    }

    /**
     * Native methods bound by the library loaded in the static block. onCreate calls the directory
     * and device setters before nativeCreate.
     */
    private native void nativeCreate(Activity activity);
    private native void nativeSetAssetDir(String dir);
    private native void nativeSetWriteDir(String dir);
    private native void nativeSetDeviceID(String deviceID);

    private static native void nativeSetScreenCategory(int screenCategory);
    private native void nativeSaveReplay();
    
    public static native void nativeSetSignIn(boolean yes);

    public static native void nativePauseGame();

    public native void closePayment(int step);

    private AudioManager mAudioManager = null;
    /**
     * Read once in onCreate: the audio manager is fetched only if this is already true at that
     * moment. Setting it later has no effect until the next onCreate.
     */
    public boolean mForceAudioFous = false;

    /**
     * Gives focus back only on a permanent loss. Transient losses are ignored, and onResume
     * requests focus again anyway.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (mAudioManager != null && focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                int result = mAudioManager.abandonAudioFocus(afChangeListener);
                Log.d(LOG_TAG, "Audio focus loss: " + result);
            }
        }
    };

    /**
     * Order matters here. requestWindowFeature has to come before super.onCreate, which builds the
     * content view, and Android rejects feature requests after content has been added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 1) initialize the activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // Keeps the display awake and turns the screen on while the game window is visible.
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                ,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        // Assigned before the store check because the Toast below uses instance as its context.
        instance = this;

        sdcard = new SDCardHandler(this);

        // 2) initialize Utils
        // 2.1) initialize the right store / social
        if(!initStoreInUse())
        {
            // Without a store the activity ends here. The return skips directory setup and
            // nativeCreate, and after finish() inside onCreate Android goes straight to onDestroy
            // without calling onStart.
            Toast.makeText(instance, "You must enable a store", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mAudioManager = mForceAudioFous  ? ((AudioManager)getSystemService(Context.AUDIO_SERVICE)) : null;

        // The subclass values are cached in fields here, after the store is chosen and its lists
        // have been built.
        mGameUUID = getGameUUID();

        mProcessMotionAsKey = getProcessMotionAsKey();

        mInfinitGame = getInfinitGame();

        // 2.2) set up the asset, write and record directories
        String assetDir = Environment.getExternalStorageDirectory()+"/Android/data/"+getPackageName()+"/files";
        // Example: for package "a.b", the three paths end in /Android/data/a.b/files,
        // /Android/data/a.b/data and /Android/data/a.b/data/record. mkdirs creates missing
        // parents, and the false it returns for existing directories is ignored.
        String writeDir = Environment.getExternalStorageDirectory()+"/Android/data/"+getPackageName()+"/data";
        String recordDir = Environment.getExternalStorageDirectory()+"/Android/data/"+getPackageName()+"/data/record";
        File f = new File(writeDir);
        f.mkdirs();
        f = new File(assetDir);
        f.mkdirs();
        f = new File(recordDir);
        f.mkdirs();

        // Passed to native code before nativeCreate runs. The record directory is created but not
        // passed.
        nativeSetAssetDir(assetDir);
        nativeSetWriteDir(writeDir);

        // The device id is the manufacturer and model joined by one space, for example "Maker
        // Model1".
        nativeSetDeviceID(Build.MANUFACTURER+" "+Build.MODEL);

        // 2.3) initialize base Activity!
        nativeCreate(this);

        // Hide the system UI, and register to keep getting notified if it changes,
        // so we can hide it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The immersive sticky flag used by hideSystemUI requires API 19 (KITKAT), so older
            // versions keep only the fullscreen window flag.
            hideSystemUI(getWindow().getDecorView());

            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Android clears SYSTEM_UI_FLAG_FULLSCREEN when the bars come back, for
                    // example after a swipe. Seeing that bit at 0 triggers the bars being hidden
                    // again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        hideSystemUI(decorView);
                    }
                }
            });
        }

        // Always true at this point because of the early return above.
        if(mStoreInUse != null)
            mStoreInUse.validate();

        // Web view
        m_webLayout = new LinearLayout(this);
        // Added after nativeCreate as a second content view, so it sits above the game view and
        // covers the whole window.
        instance.addContentView(m_webLayout,new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Forwards the lifecycle event to the store; mStoreInUse is non-null because onCreate did
        // not finish early.
        mStoreInUse.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {

        // Mirrors the unconditional nativeUnmount in onPause, but remounts only when the handler
        // reports the card as mounted.
        if(sdcard.mounted)
            SDCardHandler.nativeMount();

        super.onResume();
        mStoreInUse.onResume();

        // Revalidated on every resume, not only in onCreate.
        mStoreInUse.validate();

        if(mAudioManager != null) {
            // The request here pairs with the abandonAudioFocus call in onPause. Both are skipped
            // when mAudioManager is null.
            mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // Points the multiplayer singleton at this activity on every resume.
        MultiplayerAndroid.Singleton().ActivityChanged(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SDCardHandler.nativeUnmount();
        mStoreInUse.onPause();

        if(mAudioManager != null) {
            mAudioManager.abandonAudioFocus(afChangeListener);
        }

    }

    @Override
    protected void onDestroy() {
        // onDestroy can run after an early finish in onCreate, but sdcard is created before that
        // exit, so the receiver is still unregistered.
        if(sdcard != null)
            unregisterReceiver(sdcard);
        sdcard = null;

        // Clearing instance turns every static helper into a no-op until a new activity is
        // created.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same result goes to multiplayer and then to the store. Each is left to ignore
        // request codes that are not its own.
        MultiplayerAndroid.Singleton().ActivityResult(requestCode, resultCode, data);

        mStoreInUse.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied each time the window regains focus, for example after a
        // dialog closes.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUI(getWindow().getDecorView());
        }
    }

    // This snippet hides the system bars.
    private void hideSystemUI(View decorView) {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // LAYOUT_STABLE and the two LAYOUT flags keep the content laid out as if the bars were
        // hidden. IMMERSIVE_STICKY lets the bars reappear briefly after a swipe without clearing
        // the hide flags.
        decorView.setSystemUiVisibility(flags);
        
        
    }

    protected DEGLSurfaceView glSurfaceView = null;
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView()  {

        glSurfaceView = new DEGLSurfaceView(this);
        // GLSurfaceView order: 5, 6 and 5 bits of red, green and blue, no alpha, a 16-bit depth
        // buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;

    }

    // -----------------------------------------------------------------------------
    // Social methods (all methods are static)
    // -----------------------------------------------------------------------------

    public static boolean socialIsConnected()
    {
        // With no live activity this reports false rather than throwing.
        if(instance == null)
            return false;

        return instance.isConnected();
    }

    /**
     * Gives the same answer as socialIsConnected. There is no separate enabled check.
     */
    public static boolean socialIsEnabled()
    {
        return socialIsConnected();
    }

    @Override
    public boolean isConnected()
    {
        // Delegates the connection state to the store chosen in onCreate.
        return mStoreInUse.isConnected();
    }

    @Override
    public boolean isSignedOut()
    {
        return mStoreInUse.isSignedOut();
    }

    /**
     * The static connect and disconnect wrappers do nothing while no activity exists.
     */
    public static void startPlayGameServices()
    {
        if(instance == null)
            return;

        instance.connect();
    }

    @Override
    public boolean connect()
    {
        return mStoreInUse.connect();
    }

    public static void stopPlayGameServices()
    {
        if(instance == null)
            return;

        instance.disconnect();
    }

    @Override
    public boolean disconnect()
    {
        return mStoreInUse.disconnect();
    }

    @Override
    public boolean loadAchievements()
    {
        // Reports success without contacting the store.
        return true;
    }

    /**
     * Post an achievement through the store in use.
     * @param achievementId
     *            The identifier of the achievement.
     * @param increment
     *            Whether the achievement is incremented.
     */
    public static void postAchievementImpl(final String achievementId, final boolean increment)
    {
        if(instance == null)
            return;

        instance.postAchievement(achievementId, increment);
    }

    @Override
    public boolean postAchievement(final String achievementId, final boolean increment)
    {
        // The store call is posted to the UI thread, so the true returned below only means the
        // work was queued. The store's own result is discarded.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mStoreInUse.postAchievement(achievementId, increment);
            }
        });

        return true;
    }

    /**
     * Post the score of one level to a leaderboard; handled by the game specific subclass.
     * @param idLeaderboard
     *            the ID of the leaderboard
     * @param score
     *            the score for one level
     * @param subScore
     * @param mode
     */
    public static void postLeaderboardImpl(final int idLeaderboard, final int score, final int subScore, final int mode) {

        if(instance == null)
            return;

        // Goes to the subclass hook rather than to postScore, because mapping a level id and mode
        // to a leaderboard is game specific.
        instance.gamePostLeaderboard(idLeaderboard, score, subScore, mode);
    }

    protected void gamePostLeaderboard(int idLeaderboard, int score, int subScore, int mode)
    {
        // The default only logs, so scores are dropped unless a subclass overrides this method.
        Log.i("Leaderboard", "NEED TO IMPLEMENT GAME SPECIFIC POST LEADERBOARD FUNC\n");
    }

    @Override
    public boolean postScore(final String leaderboardId, final int score)
    {
        // Like postAchievement, this returns true before the store has run.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mStoreInUse.postScore(leaderboardId, score);
            }
        });

        return true;
    }

    public static void showAchievementsImpl()
    {
        if(instance == null)
            return;

        instance.showAchievements();
    }

    @Override
    public boolean showAchievements()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mStoreInUse.showAchievements();
            }
        });

        return true;
    }

    public static void showLeaderBoardsImpl()
    {
        if(instance == null)
            return;
        
        // The subclass flag chooses the route. gameShowInfinitGameLeaderboards throws unless a
        // subclass overrides it, so an Infinit game must provide it.
        if(instance.mInfinitGame)
        	instance.gameShowInfinitGameLeaderboards();
        else
        	instance.showLeaderboards();

    }
    
    @Override
    public boolean showLeaderboards()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mStoreInUse.showLeaderboards();
            }
        });

        return true;
    }

    public static void showDashBoardImpl()
    {
        if(instance == null)
            return;

        instance.showDashboard();
    }

    @Override
    public boolean showDashboard()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                mStoreInUse.showDashboard();
            }
        });

        return true;
    }

    public static void gotoMoreGames()
    {
        if(instance == null)
            return;

        // Unlike the show methods, this calls the store on the caller's thread.
        instance.mStoreInUse.gotoMoreGames();
    }

    public static void gotoRateThisApp()
    {
        if(instance == null)
            return;

        instance.mStoreInUse.gotoRateThisApp();
    }

    /**
     * Returns without showing anything when there is no activity, the store is not usable, or its
     * rating URL is empty.
     */
    public static void rateThisApp()
    {
        if(instance == null)
            return;

        if(!instance.mStoreInUse.usable())
            return;

        if(instance.mStoreInUse.mRateThisAppURL.length() == 0)
            return;

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // askedForRating set to true means the user may still be asked. It defaults to
                // true, so the first call shows the dialog, and once false is stored the dialog
                // never appears again.
                final SharedPreferences ratingPrefs = instance.getSharedPreferences("ratingPrefs", 0);
                if(!ratingPrefs.getBoolean("askedForRating", true))
                    return;

                // Display a dialog to ask if the user has appreciated the app
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                // Items 0 and 1 count as "liked" and lead to a second dialog. Items 2 and 3 count
                // as "disliked" and stop future prompts.
                builder.setTitle(R.string.android_rate_popup1_title)
                        .setItems(new String[]{builder.getContext().getString(R.string.android_rate_popup1_btn1),
                                builder.getContext().getString(R.string.android_rate_popup1_btn2),
                                builder.getContext().getString(R.string.android_rate_popup1_btn3),
                                builder.getContext().getString(R.string.android_rate_popup1_btn4)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch(which){
                                            case 0:
                                            case 1:{
                                                // Did like
                                                // Display a dialog to ask if the user wants to rate
                                                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                                // Second dialog. "Rate" opens the store page and
                                                // stops future prompts, "later" keeps the flag at
                                                // true so the prompt returns next time, and "cancel"
                                                // stops future prompts.
                                                builder.setTitle(R.string.android_rate_popup2_title)
                                                        .setPositiveButton(builder.getContext().getText(R.string.ios_rate_popup_rate), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                gotoRateThisApp();
                                                                ratingPrefs.edit().putBoolean("askedForRating", false).commit();
                                                            }
                                                        })
                                                        .setNeutralButton(builder.getContext().getText(R.string.ios_rate_popup_later), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ratingPrefs.edit().putBoolean("askedForRating", true).commit();
                                                            }
                                                        })
                                                        .setNegativeButton(builder.getContext().getText(R.string.ios_rate_popup_cancel), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ratingPrefs.edit().putBoolean("askedForRating", false).commit();
                                                            }
                                                        });

                                                builder.show();
                                            }break;

                                            // A dislike stores false, so the rating prompt is not
                                            // shown again.
                                            case 2:
                                            case 3:{
                                                // Did dislike
                                                ratingPrefs.edit().putBoolean("askedForRating", false).commit();
                                            }break;
                                        }
                                    }
                                });
                        // Cancelling the first dialog leaves the preference alone, so the next
                        // call asks again.
                        builder.setNegativeButton(builder.getContext().getText(R.string.android_rate_popup1_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.show();
            }
        });
    }

    /**
     * Set from getInfinitGame() in onCreate and read by showLeaderBoardsImpl and isInfinitGame.
     */
    private boolean mInfinitGame = false;

	public static void openURL(String url) {
		
		if(instance == null)
            return;
		
		// If no installed app handles the URI, startActivity throws ActivityNotFoundException to
		// the caller.
		instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static String getAppVersion() {

        if(instance == null)
            return "";

        String versionName;
        try {
            PackageInfo packageInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(),0);
            Utils.filterPackageInfo(packageInfo);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get an empty string both when there is no activity and when the package
            // lookup fails.
            versionName = "";
        }

		return versionName;
	}

	public static void ForceFeedback(long duration) {

        if(instance == null)
            return;

		Vibrator v = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);

		// The duration is in milliseconds, as android.os.Vibrator expects.
		v.vibrate(duration);
		
	}
	
	public static boolean isOnTv()
	{

        if(instance == null)
            return false;

        // The device counts as a TV only when the current UI mode type is exactly
        // UI_MODE_TYPE_TELEVISION.
        UiModeManager uiModeManager = (UiModeManager) instance.getSystemService(UI_MODE_SERVICE);

        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        {
        	Log.i("UIMANAGER", "isOnTv: yes");
        	return true;
        }
        else
        {
        	Log.i("UIMANAGER", "isOnTv: no");
        	return false;
        }
	}

    public static void SaveReplay()
    {
        if(instance == null)
            return;

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                // Uses a non-cancelable dialog. Only "yes" calls nativeSaveReplay, and "no" simply
                // closes it.
                builder.setMessage(DEInstallerActivity.getString("save_replay")).setCancelable(false).setPositiveButton(DEInstallerActivity.getString("yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        instance.nativeSaveReplay();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }).setNegativeButton(DEInstallerActivity.getString("no"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                    }
                });

                builder.show();
            }
        });

    }

    public static void GetScreenSize()
    {
        if(instance == null)
            return;

        // The low four bits of screenLayout hold the size class. For example, 0x23 masked gives 3,
        // which is SCREENLAYOUT_SIZE_LARGE.
        int screenCategory = instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // The switch only logs the category. The masked value goes to native code unchanged,
        // including the undefined value 0.
        switch (screenCategory) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.i("SCREEN SIZE", "SCREEN CATEGORY LARGE");

                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:

                Log.i("SCREEN SIZE", "SCREEN CATEGORY NORMAL");

                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:


                Log.i("SCREEN SIZE", "SCREEN CATEGORY SMALL");

                break;
                case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:


                Log.i("SCREEN SIZE", "SCREEN CATEGORY UNDEFINED");

                break;

                case Configuration.SCREENLAYOUT_SIZE_XLARGE:

                Log.i("SCREEN SIZE", "SCREEN CATEGORY XLARGE");

                break;
        }

        nativeSetScreenCategory(screenCategory);
    }

    public static void gsGameKitLogin()
    {
        if(instance == null)
            return;

        // The default hook below only logs, so nothing happens unless a subclass overrides it.
        instance.gameGSGamekitLogin();
    }

    protected void gameGSGamekitLogin()
    {
		Log.i("GSGAMEKIT", "Not specified...");
    }

    public static void workerBeeContactSupport()
    {
        if(instance == null)
            return;

        // The default gameWorkerBeeContactSupport is empty.
        instance.gameWorkerBeeContactSupport();
    }

    public static void workerBeeURLRaiden()
    {

    }

    public static void workerBeeURLRtype() {

    }

    public static void workerBeeURLRtype2() {

    }

    public static void workerBeeMoreGames()
    {
        if(instance == null)
            return;

        // workerBeeMoreGames and tStoreMoreGames both lead to the same store call as
        // gotoMoreGames.
        instance.mStoreInUse.gotoMoreGames();
    }

    public static void tStoreMoreGames()
    {
        if(instance == null)
            return;

        instance.mStoreInUse.gotoMoreGames();
    }

    public static void infinitGameMoreGames()
    {
        if(instance == null)
            return;

        // The subclass hook throws a RuntimeException unless it is overridden.
        instance.gameInfinitGameMoreGames();
    }


    protected void gameWorkerBeeContactSupport()
    {

    }

    /**
     * Hooks called during onCreate. The two build methods run first, inside initStoreInUse once
     * mStoreInUse is set, and the three getters run after that.
     */
    protected abstract String getGameUUID();
    protected abstract boolean getInfinitGame();
    protected abstract boolean getProcessMotionAsKey();
    protected abstract void buildAchievementsList();
    protected abstract void buildLeaderboardsList();

    protected void gameInfinitGameMoreGames()  {
        throw new RuntimeException("subclass must override checkEligibility");
    }

    protected void gameShowInfinitGameLeaderboards()  {
        throw new RuntimeException("subclass must override gameShowInfinitGameLeaderboards");
    }

    public static boolean checkEligibility()
    {
        if(instance == null)
            return false;

        // Returns false with no activity. Otherwise the subclass decides, and the default
        // implementation throws.
        return instance.gameCheckEligibility();
    }

    protected boolean gameCheckEligibility()  {
        throw new RuntimeException("subclass must override checkEligibility");
    }
    
    public static boolean isInfinitGame()
    {
        if(instance == null)
            return false;

         // False before the first onCreate and after onDestroy, whatever the subclass returned.
         return instance.mInfinitGame;
    }

    /**
     * Requires instance to be non-null. Television mode is checked first, so it wins over the
     * model-based guesses.
     */
    public static int guessControllerId() {

        // Unlike the other static helpers, there is no null check here, so a call while instance
        // is null throws NullPointerException.
        UiModeManager uiModeManager = (UiModeManager) instance.getSystemService(UI_MODE_SERVICE);

        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return CONTROLLER_ANDROID_TV;
        }

        String device = Build.DEVICE;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // Needs an exact, case-sensitive manufacturer match plus an "AFT" model prefix. A matching
        // manufacturer with any other model falls through to the checks below.
        if (manufacturer.equals("Amazon") && model.startsWith("AFT"))
            return CONTROLLER_AMAZON_SBOX;

        // A device name starting with "R800", or equal to "R88i", selects the XPERIA id.
        if ((device != null) && (device.startsWith("R800") || device.equals("R88i")))
            return CONTROLLER_XPERIA;

        // Any device not matched above is treated as touch-only.
        return CONTROLLER_TOUCH;
    }

    /**
     * Each call replaces any earlier WebView with a new one in the full-screen layout. The margins
     * place it at (x, y) with size w by h. The background is transparent so the game view behind it
     * shows through.
     */
    public void displayWebView(final int x,final int y,final int w,final int h) {
        // Removal is queued or run before creation. runOnUiThread runs at once on the UI thread
        // and otherwise posts in call order, so either way the old view is destroyed before the
        // new one is built.
        removeWebView();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                m_webView = new WebView(instance);
                m_webLayout.addView(m_webView);
                // The view is added first so that the LinearLayout parent supplies
                // LinearLayout.LayoutParams, which the cast and the margin fields depend on.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) m_webView.getLayoutParams();
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                layoutParams.width = w;
                layoutParams.height = h;
                m_webView.setLayoutParams(layoutParams);
                // Fully transparent ARGB, so the game shows through wherever the page has no
                // background of its own.
                m_webView.setBackgroundColor(0x00000000);
                // Disabling the cache makes each loadUrl fetch fresh content.
                m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                m_webView.getSettings().setAppCacheEnabled(false);
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false keeps link navigation inside this WebView instead of
                        // handing it to another app.
                        return false;
                    }
                });
            }
        });
    }

    public void updateURL(final String url) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Relies on displayWebView having run first. Calls queued in order on the UI
                // thread see the new view.
                m_webView.loadUrl(url);
            }
        });
    }

    public void removeWebView() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The null check means repeated calls, or a call before any display, do nothing.
                if(m_webView != null) {
                    m_webLayout.removeView(m_webView);
                    m_webView.destroy();
                    m_webView = null;
                }
            }
        });
    }

    public void scrollWebViewDown() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // One step is 40 pixels, capped at 3000. Example: 100 becomes 140, and 3000
                // becomes 3040, because the range check is inclusive. The next call then clamps
                // 3040 back to 3000, and a negative offset resets to 0.
                int maxY = 3000;
                int y = m_webView.getScrollY();
                if(y >= 0 && y <= maxY) {
                    y += 40;
                }
                else if(y > maxY) {
                    y = maxY;
                }
                else if(y < 0) {
                    y = 0;
                }

                Log.i("EVSAVEX", "y is " + y);

                m_webView.scrollTo(m_webView.getScrollX(), y);
            }
        });
    }

    public void scrollWebViewDown(final int maxY) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Same stepping as the fixed version, with the cap taken from the caller. Example
                // with maxY 500: 480 becomes 520, and the next call clamps it to 500.
                int y = m_webView.getScrollY();
                if(y >= 0 && y <= maxY) {
                    y += 40;
                }
                else if(y > maxY) {
                    y = maxY;
                }
                else if(y < 0) {
                    y = 0;
                }
                m_webView.scrollTo(m_webView.getScrollX(), y);
            }
        });
    }

    public void scrollWebViewUp() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int minY = 0;
                int maxY = 3000;
                // Steps 40 pixels up. Example: 20 becomes -20, and the next call resets it to 0.
                // An offset above 3000 is first clamped down to 3000.
                int y = m_webView.getScrollY();
                if(y >= minY && y <= maxY) {
                    y -= 40;
                }
                else if(y > maxY) {
                    y = maxY;
                }
                else if(y < minY) {
                    y = minY;
                }
                m_webView.scrollTo(m_webView.getScrollX(), y);
            }
        });
    }

    public void scrollWebViewUp(final int maxY) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Same as the fixed version, with the caller's cap. Offsets above maxY clamp to it
                // before any upward step.
                int y = m_webView.getScrollY();
                if(y >= 0 && y <= maxY) {
                    y -= 40;
                }
                else if(y > maxY) {
                    y = maxY;
                }
                else if(y < 0) {
                    y = 0;
                }
                m_webView.scrollTo(m_webView.getScrollX(), y);
            }
        });
    }

    public static Object getJavaActivity() {
        // Returns null when no activity is alive.
        return instance;
    }

}
