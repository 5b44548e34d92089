/*
 * Shows the preview_program layout and logs its onCreate and onStart calls; it holds no playback
 * logic of its own.
 */
package com.miteren.multiscreen.phone;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * controller della riproduzione di un programma dalla preview
 * 
 */
public class PreviewProgramActivity extends Activity {

	static final String TAG = "PreviewProgramActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_program);

		Log.d(TAG, "onCreate");

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");

	}

}
