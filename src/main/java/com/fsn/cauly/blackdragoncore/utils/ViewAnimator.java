/*
 * Starts a two-second entrance animation on a view, fading it in while sliding it vertically into
 * place.
 */
package com.fsn.cauly.blackdragoncore.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class ViewAnimator {
	public static void animateIn(View target, int startYValue){
		if(target == null)return;
		// Any exception while building or starting the animation is ignored.
		try {
			AnimationSet showContainerAnimationSet = new AnimationSet(true);
			
			// 알파 애니메이션을 추가하자.
			Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(2000);
			showContainerAnimationSet.addAnimation(alphaAnimation);
			
			// Y moves from startYValue pixels to 0, so 100 starts the view 100 px below its
			// position and a negative value starts it above.
			Animation translateAnimation = new TranslateAnimation(0, 0, startYValue, 0);
			translateAnimation.setDuration(2000);
			showContainerAnimationSet.addAnimation(translateAnimation);
			target.startAnimation(showContainerAnimationSet);
		} catch(Exception e) {
		}
	}
}
