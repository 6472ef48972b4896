package com.evsavex.neogeo;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.evsavex.game.ouya.OuyaActivity;
import com.evsavex.installer.activities.DEInstallerActivity;
import com.evsavex.installer.packages.XAPKFile;

/**
 * The launcher: unpacks the game data that ships inside the app (assets/main.zip) into the game
 * folder, then loads the texts and opens the game screen.
 */
public class InstallerActivity extends DEInstallerActivity
{
	@Override
	protected DownloadType getDownloadType()
	{
		return DownloadType.Internal;
	}

	/** Nothing is downloaded: the data ships inside the app. */
	@Override
	protected Class<?> getGPGSDownloaderServiceClass()
	{
		return null;
	}

	@Override
	protected String getExternalDownloadURLForFileName(String fileName)
	{
		return null;
	}

	@Override
	protected XAPKFile[] getXAPKFiles()
	{
		return new XAPKFile[] { new XAPKFile(true, 1, 0, true, "main.zip") };
	}

	@Override
	protected void initializeGameDownloadUI()
	{
		setContentView(R.layout.installer);
		mDashboard = findViewById(R.id.dashboard);
		mStatusText = (TextView) findViewById(R.id.status_text);
		mPauseButton = (Button) findViewById(R.id.pause_button);
		mCellMessage = findViewById(R.id.cell_message);
		mWiFiSettingsButton = (Button) findViewById(R.id.wifi_settings_button);
		mResumeOnCell = (Button) findViewById(R.id.resume_on_cell_button);
	}

	@Override
	protected void startGame()
	{
		loadStrings("strings.txt");
		startActivity(new Intent(this, OuyaActivity.class));
	}
}
