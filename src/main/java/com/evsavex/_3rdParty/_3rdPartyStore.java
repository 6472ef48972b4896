/*
 * Shared base for store modules: it holds name-to-ID tables for achievements and leaderboards, the
 * store identity, a URL opener and default activity and social hooks. A static flag allows one
 * store to be enabled per process. init() disables any store whose ID is still __NONE__. Each hook
 * logs and returns false when the module is not usable and returns true otherwise, so an override
 * can call super and carry on only on true. Posting achievements or scores also needs a non-empty
 * table, a connection and a non-empty ID for the given name.
 */
package com.evsavex._3rdParty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.buongiorno.wrapper.StartActivity;
import com.evsavex._3rdParty.interfaces._3rdPartyActivityInterface;
import com.evsavex._3rdParty.interfaces._3rdPartySocialInterface;
import com.evsavex.neogeo.R;

import java.util.Hashtable;

public abstract class _3rdPartyStore extends _3rdParty implements _3rdPartyActivityInterface, _3rdPartySocialInterface
{
	// Variables
	public enum StoreID
	{
		__NONE__,
		GOOGLE_PLAY,
		AMAZON,
		TSTORE,
		WORKERBEE,
		STANDALONE
	}

	/**
	 * Static, so it is shared by every store instance, and disable() never resets it: once one
	 * store is enabled, enable() on any other store is refused.
	 */
	private static boolean mSingleStoreAlreadyEnabled = false;
	protected boolean	mCustomURLs = false;

	// for custom urls
	public String mAppID = "";
	public String mMoreGamesURL = "";
	public String mRateThisAppURL = "";
	public String mContactURL = "";

	/**
	 * Keys are the names the game passes in, and values are store-side IDs. A repeated name
	 * replaces the earlier ID, and Hashtable throws NullPointerException on a null name or ID.
	 */
	protected Hashtable<String, String> mAchievementsID = new Hashtable<String, String>();
	protected Hashtable<String, String> mLeaderboardsID = new Hashtable<String, String>();
	protected StoreID	mStoreID = StoreID.__NONE__;

	// Functions
	public void addAchievement(String name, String id)
	{
		mAchievementsID.put(name, id);
	}

	public void addLeaderboard(String name, String id)
	{
		mLeaderboardsID.put(name, id);
	}

	public StoreID
	getStoreID()
	{
		return mStoreID;
	}
	public boolean
	isStoreID(StoreID storeID)
	{
		return (mStoreID == storeID);
	}

	public void
	enable()
	{
		// super.enable() runs _Enable() before the static flag is set. The refusal message goes
		// through notifyMSG(), which drops it when this instance has no linked activity.
		if (!mSingleStoreAlreadyEnabled)
		{
			super.enable();
			mSingleStoreAlreadyEnabled = true;
		}
		else
			notifyMSG("You can't enable more than one store (" + LOG_TAG + ")");

	}

	public void init(Activity activity, int display_type)
	{
		super.init(activity, display_type);

		// A subclass constructor must set mStoreID, as Standalone does. If it stays __NONE__, the
		// store is disabled right after init(), so usable() returns false from then on.
		if (mStoreID == StoreID.__NONE__)
		{
			notifyMSG("Store ID must be set");
			disable();
		}
	}

	public abstract void gotoContact();
	public abstract void gotoMoreGames();
	public abstract void gotoRateThisApp();

	protected void openURL(String url)
	{
		// The call is ignored when the module is not usable. Uri.parse does not validate the
		// string, so a bad URL only fails when the activity is started.
		if (usable())
			StartActivity.startActivity(mLinkedActivity, new Intent
										  (Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public abstract void validate();

	@Override
	public boolean onCreate()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onCreate() isn't available.");
			return false;
		}
		return true;
	}


	@Override
	public boolean onDestroy()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onDestroy() isn't available.");
			return false;
		}
		return true;
	}


	@Override
	public boolean onStart()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onStart() isn't available.");
			return false;
		}
		return true;
	}


	@Override
	public boolean onStop()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onStop() isn't available.");
			return false;
		}
		return true;
	}


	@Override
	public boolean onResume()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onResume() isn't available.");
			return false;
		}
		return true;
	}


	@Override
	public boolean onPause()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onPause() isn't available.");
			return false;
		}
		return true;
	}


	@Override
	public boolean onBackPressed()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onBackPressed() isn't available.");
			return false;
		}
		return true;
	}


	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onActivityResult() isn't available.");
			return false;
		}
		return true;
	}



	@Override
	public boolean postAchievement(String name, boolean increment)
	{
		// Worked case: after addAchievement("win", ""), postAchievement("win", true) passes
		// usable(), the non-empty table and isConnected(), then finds an empty ID, logs it and
		// returns false. The increment flag is not read here.
		if (!usable() || mAchievementsID.isEmpty())
		{
			Log.d(LOG_TAG, "postAchievement() isn't available.");
			return false;
		}

		// isConnected() is overridable, so the subclass decides connectivity. A false result shows
		// a toast from a string resource instead of only logging.
		if (!isConnected())
		{
			notifyMSG(R.string.ggs_error_show_achiev);
			return false;
		}

		String id_achiev = mAchievementsID.get(name);
		if (id_achiev == null || id_achiev.length() == 0)
		{
			Log.d(LOG_TAG, "Missing achievement ID for " + name);
			return false;
		}
		return true;
	}


	@Override
	public boolean loadAchievements()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "loadAchievements() isn't available.");
			return false;
		}

		// Unlike the post methods, this path does not need any IDs to be registered.
		if (!isConnected())
		{
			notifyMSG(R.string.ggs_error);
			return false;
		}

		return true;
	}

	@Override
	public boolean showAchievements()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "showAchievements() isn't available.");
			return false;
		}

		if (!isConnected())
		{
			notifyMSG(R.string.ggs_error);
			return false;
		}
		return true;
	}


	@Override
	public boolean postScore(String name, int score)
	{
		if (!usable() || mLeaderboardsID.isEmpty())
		{
			Log.d(LOG_TAG, "postScore() isn't available.");
			return false;
		}

		if (!isConnected())
		{
			notifyMSG(R.string.ggs_error_show_achiev);
			return false;
		}

		// The score value is not read here. Only the leaderboard name is checked against the
		// table.
		String id_board = mLeaderboardsID.get(name);
		if (id_board == null || id_board.length() == 0)
		{
			Log.d(LOG_TAG, "Missing leaderboard ID for " + name);
			return false;
		}
		return true;
	}


	@Override
	public boolean showLeaderboards()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "showLeaderboards() isn't available.");
			return false;
		}

		if (!isConnected())
		{
			notifyMSG(R.string.ggs_error);
			return false;
		}
		return true;
	}

	@Override
	public boolean showDashboard()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "showDashboard() isn't available.");
			return false;
		}

		if (!isConnected())
		{
			notifyMSG(R.string.ggs_error);
			return false;
		}
		return true;
	}

	@Override
	public boolean connect()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "connect() isn't available.");
			return false;
		}
		return true;
	}

	/**
	 * The base reports "connected" whenever the module is usable, so a store that does not
	 * override this passes every connection check above.
	 */
	@Override
	public boolean isConnected()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "isConnected() isn't available.");
			return false;
		}
		return true;
	}

	@Override
	public boolean disconnect()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "disconnect() isn't available.");
			return false;
		}
		return true;
	}

	@Override
	public boolean isSignedOut()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "isSignedOut() isn't available.");
			return false;
		}
		return true;
	}

}
