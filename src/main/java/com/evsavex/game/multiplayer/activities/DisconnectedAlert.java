/*
 * Tells the player that the multiplayer link was lost and offers a way back to the menu, while
 * MPDialog keeps polling idle work. The result starts as RESULT_CANCELED, and only the menu button
 * turns it into RESULT_OK before closing. The caller can therefore tell a menu choice from a back
 * press.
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

public class DisconnectedAlert extends MPDialog
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // Requested before setContentView, since Android rejects window features once content
	    // exists.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    
	    // Set up the window layout
	    setContentView(R.layout.disconnected_alert);
	    
	    setTitle(DEInstallerActivity.getString("game_name"));
	    
	    TextView title_disconnected = (TextView)findViewById(R.id.title_disconnected);
	    title_disconnected.setText(DEInstallerActivity.getString("title_disconnected"));
		
	    setResult(Activity.RESULT_CANCELED);
	    
	    Button back_menu = (Button)findViewById(R.id.button_menu);
	    back_menu.setText(DEInstallerActivity.getString("button_menu"));
	    
	    back_menu.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Replaces the cancelled default set during onCreate.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
	
	private native void mpExit();
}
