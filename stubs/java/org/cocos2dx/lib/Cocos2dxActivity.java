package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in for the game engine's activity: shows the view that onCreateView() makes and
 * passes the pause and resume on to it.
 */
public abstract class Cocos2dxActivity extends Activity
{
	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGLSurfaceView = onCreateView();
		setContentView(mGLSurfaceView);
	}

	public abstract Cocos2dxGLSurfaceView onCreateView();

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mGLSurfaceView.onPause();
	}
}
