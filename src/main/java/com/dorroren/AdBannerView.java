/*
 * A banner ad view that keeps the width its parent offers and forces a fixed height of 50
 * density-independent pixels, converted to pixels for the current display. It passes no extra
 * parameter and identifies itself through the interface getters with type code "2" and tag "BAN".
 */
package com.dorroren;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AdBannerView extends AdViewBase implements AdViewInterface{
	// BANNER SIZE
	private int crw = 320;
	private int crh = 50;
	private int FixHeight = 50;
	
	public AdBannerView(Context context) {
		super(context);
	}

	public AdBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);

	    // FixHeight is in dp, so on a display with density 2.0 the 50 dp height becomes 100
	    // pixels.
	    int iHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FixHeight, getContext().getResources().getDisplayMetrics());
		int iHeightSpec = MeasureSpec.makeMeasureSpec(iHeight, MeasureSpec.EXACTLY);

		setMeasuredDimension(width, iHeight);
        super.onMeasure(widthMeasureSpec, iHeightSpec);
	}

	@Override
	public String getAddParam() {
		return null;
	}

	@Override
	public String getBannerType() {
		return "2";
	}

	@Override
	public String getBannerTypeSt() {
		return "BAN";
	}
}
