package com.gardeza.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The game's surface (layout main): its GL thread is the game thread.
 */
public class KissEngineSurfaceView extends GLSurfaceView {

	public KissEngineSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// GLSurfaceView accepts a renderer only once, and this call also starts the GL thread.
		setRenderer(new KissEngineRenderer());
	}
}
