package com.cytavex.android.wizard;

import android.app.Activity;
import android.os.Bundle;

import com.cytavex.android.wizard.thirdappinstall.R;

/**
 * The wizard's last screen: setup is complete.
 */
public class TheEnd extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.the_end);
	}
}
