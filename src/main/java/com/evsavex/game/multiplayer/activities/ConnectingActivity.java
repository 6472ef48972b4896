/*
 * Shows a waiting screen while a multiplayer connection is set up, with MPDialog's periodic idle
 * polling running underneath. The title, label and button text come from DEInstallerActivity
 * strings. The result is RESULT_CANCELED from the start, so leaving by the cancel button or by
 * back reports a cancel to the caller.
 */
package com.evsavex.game.multiplayer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evsavex.installer.activities.DEInstallerActivity;
import com.evsavex.neogeo.R;

public class ConnectingActivity extends MPDialog
{
	/**
	 * Intent extra keys that callers and this activity must spell the same way; this class itself
	 * reads neither.
	 */
	public static String EXTRA_TARGET_DEVICE = "target_device";
	public static String EXTRA_CONNECTED_SOCKET = "connected_socket";
	
	@Override
	protected synchronized void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // Must come before setContentView, because Android refuses window features requested after
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    
	    // Set up the window layout
	    setContentView(R.layout.connecting);
	    
	    setTitle(DEInstallerActivity.getString("game_name"));
	    
	    TextView title_connecting = (TextView)findViewById(R.id.title_connecting);
	    title_connecting.setText(DEInstallerActivity.getString("title_connecting"));
		
	    // Nothing in this class sets any other result, so each way out reports a cancel.
	    setResult(Activity.RESULT_CANCELED);
	    
	    Button cancel = (Button)findViewById(R.id.button_cancel);
	    cancel.setText(DEInstallerActivity.getString("button_cancel"));
	    
	    cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel
				finish();
			}
		});
	    
	    
	}
}
