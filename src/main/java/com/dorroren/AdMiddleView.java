/*
 * A middle-size ad view that takes the offered width and forces a fixed height of 100 dp,
 * converted to pixels for the display, then passes that exact height on to the superclass
 * measurement. It passes no extra parameter and identifies itself with type code "4" and tag
 * "MID".
 */
package com.dorroren;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AdMiddleView extends AdViewBase implements AdViewInterface{
	// BANNER SIZE
	private int crw = 300;
	private int crh = 100;
	private int FixHeight = 100;

	public AdMiddleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdMiddleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdMiddleView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);

	    // For example, at density 1.5 the 100 dp height becomes 150 pixels.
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
		return "4";
	}

	@Override
	public String getBannerTypeSt() {
		return "MID";
	}

}
