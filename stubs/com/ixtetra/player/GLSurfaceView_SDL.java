// Stand-in for the native video player's drawing surface: a plain SurfaceView that passes its size
// to the renderer and draws nothing.
package com.ixtetra.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GLSurfaceView_SDL extends SurfaceView implements SurfaceHolder.Callback {

	private DemoRenderer renderer;

	public GLSurfaceView_SDL(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRenderer(DemoRenderer renderer) {
		this.renderer = renderer;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (renderer != null) renderer.nativeResize(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
