/*
 * Bridges GLSurfaceView to the native engine: the view's GL thread calls onSurfaceChanged with the
 * new size and onDrawFrame once per frame, and each one calls one native entry point. The other
 * native methods are static entry points the Java side calls into the engine with, outside the
 * renderer.
 */
package com.gardeza.engine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's entry points, and the renderer that hands it the surface size and each frame on
 * the game thread.
 */
public class KissEngineRenderer implements GLSurfaceView.Renderer {

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	/**
	 * Runs on the GL thread before the first frame and on every size change.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeResize(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		nativeRender();
	}

	public static native void nativeInit(int width, int height, String zipfile, String filesDir, String config, int zipoffset,
		String country, String packageName, boolean fullVersion, String xpromoid);

	public static native void nativeLog(String text);

	public static native void nativeKey(int keyCode, int pressed);

	public static native void nativeVideoEnd();

	/**
	 * Carries up to four pointer positions; count tells how many are used.
	 */
	public static native void nativeClickEx(int action, int count, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3);

	public static native void nativeResume();

	public static native void nativePause();

	public static native void nativeIAPFinished(String pid, String result);

	public static native String nativeTranslate(String text);

	public static native void nativeResize(int width, int height);

	public static native void nativeRender();
}
