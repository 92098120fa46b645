/*
 * Builds transparent layouts, layout params and image buttons, and tears down view trees so they
 * release listeners, drawables and WebViews. recycleView works depth-first, cleaning the children
 * before their parent removes them.
 */
package com.fsn.cauly.blackdragoncore.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewUtils {
	@SuppressWarnings("deprecation")
	public static LinearLayout createLinearLayout(Context ctx, boolean horizontal, ViewGroup.LayoutParams param){
		LinearLayout result = new LinearLayout(ctx);
		if(horizontal){
			result.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			result.setOrientation(LinearLayout.VERTICAL);
		}
		result.setLayoutParams(param);
		result.setBackgroundColor(Color.TRANSPARENT);
		return result;
	}
	
	public static RelativeLayout createRelativeLayout(Context ctx, ViewGroup.LayoutParams param){
		RelativeLayout result = new RelativeLayout(ctx);
		result.setLayoutParams(param);
		result.setBackgroundColor(Color.TRANSPARENT);
		return result;
	}

	public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height){
		return new LinearLayout.LayoutParams(width, height);
	}
	public static LinearLayout.LayoutParams createMatchParentLinearParams(){
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}
	
	public static RelativeLayout.LayoutParams createWrapContentRelativeParams(){
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	}
	
	public static RelativeLayout.LayoutParams createMatchParentRelativeParams(){
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}
	
	@SuppressWarnings("deprecation")
	public static ImageButton createImageButton(Context ctx, Bitmap bitmap, ViewGroup.LayoutParams param){
		ImageButton result = new ImageButton(ctx);
		result.setLayoutParams(param);
		result.setBackgroundColor(Color.TRANSPARENT);
		result.setImageBitmap(bitmap);
		return result;
	}
	
	/**
	 * Leaves each view detached from its children, listeners, drawable callbacks and content.
	 * WebViews are destroyed and cannot be used afterwards.
	 */
	public static void recycleView(View view){
		if(view == null)return;
		
		if(view instanceof ViewGroup){
			ViewGroup group = (ViewGroup)view;
			// Children are visited before removeAllViews, because after that getChildAt would no
			// longer find them.
			int count = group.getChildCount();
			for(int i=0;i<count;i++){
				View child = group.getChildAt(i);
				recycleView(child);
			}
			try{
				group.removeAllViews();
			}catch(Throwable t){
				
			}
		}
		
		// Each listener is cleared in its own try block, so one failure does not skip the rest.
		try{
			view.setOnClickListener(null);
		}catch(Throwable t){
			
		}
		
		try{
			view.setOnCreateContextMenuListener(null);
		}catch(Throwable t){
			
		}
		
		try{
			view.setOnFocusChangeListener(null);
		}catch(Throwable t){
			
		}
		
		try{
			view.setOnKeyListener(null);
		}catch(Throwable t){
			
		}
		
		try{
			view.setOnLongClickListener(null);
		}catch(Throwable t){
			
		}
		
		try{
			view.setOnTouchListener(null);
		}catch(Throwable t){
			
		}
		
		Drawable backgroundDrawable = view.getBackground();
		// Clearing the callback unlinks the drawable from this view, so a shared drawable no
		// longer refers back to it.
		if(backgroundDrawable != null){
			backgroundDrawable.setCallback(null);
		}
		
		if(view instanceof ImageView){
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			if(drawable != null)drawable.setCallback(null);
			// ImageView also drops its image and background references.
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
		}
		
		if(view instanceof TextView){
			((TextView)view).setText(null);
		}
		
		// A WebView is also a ViewGroup, so its children were already cleared above before destroy
		// runs.
		if(view instanceof WebView){
			WebView webView = (WebView)view;
			webView.destroyDrawingCache();
			webView.destroy();
		}

		
	}
}
