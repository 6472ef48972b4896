/*
 * Base for optional third-party modules: it keeps an enabled flag and a linked Activity, and gates
 * all other work on both. enable() must come before init(), because init() clears the flag and the
 * activity when the module is not enabled or the activity is null. usable() needs both to be set
 * and then defers to the subclass _Usable(). loadLibrary() loads a native library, and on a link
 * failure it either shows a blocking dialog or calls Utils.exit(0). notifyMSG() posts toasts
 * through the linked activity.
 */
package com.evsavex._3rdParty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.buongiorno.wrapper.util.Utils;

public abstract class _3rdParty
{
	/**
	 * Protected and not final so that subclass constructors can overwrite it; every log line and
	 * store message uses the value that is current when it runs.
	 */
	protected String LOG_TAG = "_3rdParty";

	private static String ERROR__INIT = "An error occured. Your device might be incompatible with the game.\nPlease contact support@studio.example to get a refund.";

	private boolean mEnabled = false;
	protected Activity mLinkedActivity = null;

	public void disable()
	{
		mEnabled = false;
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void enable()
	{
		mEnabled = true;
		_Enable();
	}

	/**
	 * Subclass hook that runs right after the flag is set, so code inside it already sees
	 * isEnabled() as true.
	 */
	protected abstract void _Enable();

	protected void loadLibrary(String libName)
	{
		// Checks only the flag and not the activity, so it works between enable() and init(); a
		// failure in that window skips the dialog.
		if (!mEnabled)
		{
			Log.i(LOG_TAG, "Trying to load library " + libName + ".\nBut this module isn't enabled.");
			return;
		}

		try
		{
			Log.i(LOG_TAG, "Trying to load library " + libName);
            System.loadLibrary(libName);
        }
		catch (UnsatisfiedLinkError ex)
		{
			Log.e(LOG_TAG, "Failed to load library " + libName + " - " + ex);

			// Without a linked activity there is no window to host the dialog, so Utils.exit(0) is
			// called at once.
			if (mLinkedActivity != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mLinkedActivity);
				// The dialog is not cancelable, so its Ok button, which calls Utils.exit(0), is
				// the only way to dismiss it.
				builder.setMessage(ERROR__INIT)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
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


	public void init(Activity activity, int display_type)
	{
		// A disabled module drops its activity here, so usable() and notifyMSG() stay inert for it
		// afterwards.
		if (!mEnabled || activity == null)
		{
			mEnabled = false;
			mLinkedActivity = null;
			Log.d(LOG_TAG, "Disabled.");
			return;
		}

		mLinkedActivity = activity;
		_Init(display_type);
	}

	protected abstract void _Init(int display_id);


	public boolean usable()
	{
		if (mLinkedActivity == null)
			return false;

		if (!mEnabled)
			return false;

		return _Usable();
	}

	protected abstract boolean _Usable();


	/**
	 * Posting through runOnUiThread lets callers on any thread show a toast. With no linked
	 * activity, including before init(), the message is silently dropped.
	 */
	protected void notifyMSG(final CharSequence msg)
	{
		if (mLinkedActivity != null)
		{
			mLinkedActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(mLinkedActivity, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	/**
	 * msgID is passed to Toast as a string resource ID, such as the R.string values used by the
	 * store base.
	 */
	protected void notifyMSG(final int msgID)
	{
		if (mLinkedActivity != null)
		{
			mLinkedActivity.runOnUiThread(new Runnable()
			{
				@Override 
				public void run()
				{
					Toast.makeText(mLinkedActivity, msgID, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
