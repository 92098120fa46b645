/*
 * A thumbnail ad view whose height follows its width at the ratio 90 to 100, so the ad scales with
 * the space it is given. It reports type "5", tag "THM" and no extra parameter.
 */
package com.dorroren;

import android.content.Context;
import android.util.AttributeSet;

public class AdThumbView extends AdViewBase implements AdViewInterface {
	private int crw = 100;
	private int crh = 90;
	
	public AdThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdThumbView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// The float cast avoids integer truncation mid-way: a width of 360 pixels gives 90 * 360 /
		// 100 = 324 pixels.
		int iHeight = (int)((float)crh * width / crw);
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
		return "5";
	}

	@Override
	public String getBannerTypeSt() {
		return "THM";
	}
}
