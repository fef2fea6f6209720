package com.galvarex;

import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

/**
 * A view that slides in through the activity's ViewFlipper and handles the back button while
 * shown.
 */
public abstract class MabSlidingView extends RelativeLayout {
	public MabSlidingView() {
		super(MabActivity.getInstance());
	}
	
	/*
	 * Whether or not the sliding view is currently showing
	 */
	private boolean is_showing = false;
	
	synchronized public boolean isShowing() {
		return is_showing;
	}
	
	synchronized private void setIsShowing(boolean is_showing) {
		this.is_showing = is_showing;
	}

	/**
	 * Show the view (adds it to the parent ViewFlipper if needed and flips to the next child)
	 */	
	public void show() {
		MabLog.msg("SlidingView.show");
		
		final MabActivity activity = MabActivity.getInstance();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final ViewFlipper view_flipper = activity.getViewFlipper();
				
				// Added only once, so repeated show calls reuse the same child.
				if (view_flipper.indexOfChild(MabSlidingView.this) == -1) {
					view_flipper.addView(MabSlidingView.this);
				}
				
				// The back handler is attached while shown, and hide removes it.
				MabActivity.OnBackPressed.add(MabSlidingView.this, "onBackPressed");
				
				setIsShowing(true);
				
				view_flipper.showNext();
			}
		});
	}
	
	/**
	 * Hide the view (removes it from the parent ViewFlipper)
	 */
	public void hide() {
		MabLog.msg("SlidingView.hide");
		
		final MabActivity activity = MabActivity.getInstance();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				MabLog.msg("SlidingView remove");
				
				MabActivity.OnBackPressed.remove(MabSlidingView.this, "onBackPressed");
				
				ViewFlipper view_flipper = activity.getViewFlipper();
				view_flipper.removeView(MabSlidingView.this);
				
				setIsShowing(false);
			}
		});
	}
	
	/**
	 * Basic message filtering for the view
	 */
	public void onBackPressed(MabEventMessage<Void> message) {
		// Acts only if no earlier handler absorbed the press and this view has focus. It then
		// absorbs the press so later handlers skip it.
		if (!message.wasAbsorbed() && hasFocus()) {
			message.absorbMessage();
			onBackPressed();
		}
	}
	
	protected abstract void onBackPressed();
}
