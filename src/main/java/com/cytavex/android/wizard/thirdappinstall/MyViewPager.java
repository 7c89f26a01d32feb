/*
 * ViewPager subclass that provides only the constructor layout inflation calls, and holds a child
 * id and an enabled flag that defaults to true.
 */
package com.cytavex.android.wizard.thirdappinstall;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class MyViewPager extends ViewPager {
	private int childId;
	private boolean enabled = true;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
