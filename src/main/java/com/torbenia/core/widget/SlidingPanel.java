/*
 * Shows or hides this LinearLayout by sliding it vertically by its own height. toggle flips the
 * open flag; opening makes the panel visible and slides it in, while closing slides it out and
 * leaves hiding to collapseListener once the animation ends.
 */
package com.torbenia.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int speed = 900;
	private boolean isOpen=false;

	
	public SlidingPanel(Context ctxt, AttributeSet ats) {
		super(ctxt, ats);
		// This replaces the field's 900, so panels built through this constructor animate for 300
		// ms.
		speed=300;
	}

	public void toggle() {
		isOpen=!isOpen;

		TranslateAnimation anim;

		if (isOpen) {
			setVisibility(View.VISIBLE);
			anim=new TranslateAnimation(0, 0, getHeight(), 0);
		}
		else {
			anim=new TranslateAnimation(0, 0, 0, getHeight());
			// GONE is set only at the animation's end, so the panel stays visible while sliding
			// out.
			anim.setAnimationListener(collapseListener);
		}

		anim.setDuration(speed);
		anim.setInterpolator(new AccelerateInterpolator(1.0f));
		startAnimation(anim);
	}

	Animation.AnimationListener collapseListener=
	    new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}
			
			public void onAnimationRepeat(Animation animation) {
				//Stub
			}
			
			public void onAnimationStart(Animation animation) {
				//Stub
			}
		};
	}
