/*
 * An ad view with type code "10" and tag "CUS" that leaves measuring to the base class and carries
 * an extra parameter string supplied by the caller.
 */
package com.dorroren;

import android.content.Context;
import android.util.AttributeSet;

public class AdCustomView extends AdViewBase implements AdViewInterface{
	// BANNER SIZE
	private int crw = 320;
	private int crh = 50;
	private int FixHeight = 50;
	private String addparam = null;

	public AdCustomView(Context context) {
		super(context);
	}

	public AdCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The value stays null until this is called, and getAddParam returns it unchanged.
	 */
	public void setAddParam(String param)
	{
		addparam = param;
	}

	@Override
	public String getAddParam() {
		return addparam;
	}

	@Override
	public String getBannerType() {
		return "10";
	}

	@Override
	public String getBannerTypeSt() {
		return "CUS";
	}
}
