package com.evsavex._3rdParty.interfaces;

import android.content.Intent;

/**
 * Activity lifecycle hooks of a module. Each returns whether the module handled the call.
 */
public interface _3rdPartyActivityInterface
{
	public boolean onCreate();
	public boolean onDestroy();
	public boolean onStart();
	public boolean onStop();
	public boolean onResume();
	public boolean onPause();
	public boolean onBackPressed();
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
