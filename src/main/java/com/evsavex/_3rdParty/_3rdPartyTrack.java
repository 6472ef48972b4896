/*
 * Base for tracking modules: it maps activity lifecycle calls onto a two-flag session.
 * onStart/onStop toggle "started" and onResume/onPause toggle "running". Each transition returns
 * true only when it changes state, and false when the module is not usable or the state already
 * matches. An override can call super and act only on true. mTrackID and mTrackSign are public
 * settings that this class does not read.
 */
package com.evsavex._3rdParty;

import android.content.Intent;
import android.util.Log;

import com.evsavex._3rdParty.interfaces._3rdPartyActivityInterface;

public abstract class _3rdPartyTrack extends _3rdParty implements _3rdPartyActivityInterface
{
	public String mTrackID	= "";
	public String mTrackSign= "";

	protected boolean mSessionStarted = false;
	protected boolean mSessionRunnig  = false;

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

		// A second onStart() without an onStop() in between returns false and leaves the session
		// as it is.
		if (!mSessionStarted)
		{
			mSessionStarted = true;
			Log.d(LOG_TAG, "Session started.");
			return true;
		}
		else
			return false;		
	}


	@Override
	public boolean onStop()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onStop() isn't available.");
			return false;
		}

		// onStop() leaves mSessionRunnig as it is. After onStart, onResume, onStop and onStart, a
		// following onResume() returns false because the session is still marked running.
		if (mSessionStarted)
		{
			mSessionStarted = false;
			Log.d(LOG_TAG, "Session ended.");
			return true;
		}
		else
			return false;		
	}


	@Override
	public boolean onResume()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onResume() isn't available.");
			return false;
		}

		// Trace: onStart() then onResume() both return true; onResume() before any onStart()
		// returns false and leaves running unset.
		if (mSessionStarted && !mSessionRunnig)
		{
			mSessionRunnig = true;
			Log.d(LOG_TAG, "Session resumed.");
			return true;
		}
		else
			return false;		
	}


	@Override
	public boolean onPause()
	{
		if (!usable())
		{
			Log.d(LOG_TAG, "onPause() isn't available.");
			return false;
		}

		if (mSessionStarted && mSessionRunnig)
		{
			mSessionRunnig = false;
			Log.d(LOG_TAG, "Session paused.");
			return true;
		}
		else
			return false;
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
}
