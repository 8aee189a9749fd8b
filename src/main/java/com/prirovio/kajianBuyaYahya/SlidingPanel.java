package com.prirovio.kajianBuyaYahya;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that hides itself (GONE) once its animation ends.
 */
public class SlidingPanel extends LinearLayout {

	/**
	 * Duration of the animation
	 */
	private int duration = 300;
	
	private boolean animating = false;
	
	private Animation fadeAnimation = null;
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// duration is the only attribute read; it falls back to 300, the field default, when the
		// attribute is unset.
		duration = arr.getInt(R.styleable.SlidingPanel_duration, 300);
		// A TypedArray must be recycled once its values are read.
		arr.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		fadeAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Hiding a shown panel fades it out first; the listener's own GONE then passes straight through.
	 */
	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.GONE && getVisibility() == View.VISIBLE && !animating) {
			animating = true;
			startAnimation(fadeAnimation);
			return;
		}
		animating = false;
		super.setVisibility(visibility);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.visibility = getVisibility();
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(((SavedState) state).getSuperState());
		// Restored as it was, without a fade.
		super.setVisibility(((SavedState) state).visibility);
	}
	
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationStart(Animation animation) {}
		
		@Override
		public final void onAnimationRepeat(Animation animation) {}
		
		@Override
		public final void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the panel also stops taking layout space when the
			// animation ends.
			setVisibility(View.GONE);
		}
	};

	/**
	 * Keeps the panel's visibility together with the superclass view state.
	 */
	static class SavedState extends BaseSavedState {
		int visibility;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Read order must match writeToParcel: superclass state first, then visibility.
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(visibility);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
