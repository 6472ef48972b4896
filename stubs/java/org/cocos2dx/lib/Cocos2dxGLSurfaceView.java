package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Plain stand-in for the game engine's GL view. There is no GL thread here: queued events run at
 * once on the caller's thread.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView
{
	public Cocos2dxGLSurfaceView(Context context)
	{
		super(context);
		// takes the keys, as the game's view does
		setFocusableInTouchMode(true);
	}

	@Override
	public void queueEvent(Runnable r)
	{
		r.run();
	}
}
