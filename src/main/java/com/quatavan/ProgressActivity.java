/*
 * Base activity that puts each subclass layout in a frame next to a progress view and switches
 * between the two. onCreate installs the progress layout through super.setContentView, and the
 * final setContentView overrides then place subclass content inside its content_view frame, so
 * subclasses must call super.onCreate before setting content. showProgress records the state,
 * refreshes the options menu and swaps visibility, fading the two views when asked on
 * HONEYCOMB_MR2 and later.
 */
package com.quatavan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class ProgressActivity extends ActionBarActivity {

	private FrameLayout mContentView;
	private View mProgressView;
	private TextView mProgressTextView;
	private boolean mProgressIsShown;

	public boolean isProgressShowing() {
		return mProgressIsShown;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Goes to the superclass directly, because the overrides below need mContentView, which is
		// only found after this layout is in place.
		super.setContentView(R.layout.progress);
		mContentView = (FrameLayout) findViewById(R.id.content_view);
		mProgressView = findViewById(R.id.progress_view);
		mProgressTextView = (TextView) findViewById(R.id.progress_status_message);
	}

	@Override
	public final void setContentView(int layoutResID) {
		// Inflated against the frame with attachToRoot false, so the layout's root gets layout
		// params from the frame and is then added by the View overload.
		setContentView(getLayoutInflater().inflate(layoutResID, mContentView,
				false));
	}

	@Override
	public final void setContentView(View view) {
		// Any earlier content is removed, so each call replaces the content rather than stacking
		// it.
		mContentView.removeAllViews();
		mContentView.addView(view);
	}

	@Override
	public final void setContentView(View view, ViewGroup.LayoutParams params) {
		mContentView.removeAllViews();
		mContentView.addView(view, params);
	}

	protected void setProgressText(CharSequence progressText) {
		mProgressTextView.setText(progressText);
	}

	protected void setProgressText(int textRes) {
		mProgressTextView.setText(textRes);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	protected void showProgress(final boolean show, boolean animate) {
		// Recorded before the views change, so isProgressShowing reports the new state even while
		// the fade is still running.
		mProgressIsShown = show;

		supportInvalidateOptionsMenu();

		if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Both views are made visible first so the fade can be seen in either direction; each
			// end listener then applies the final visibility, hiding the view that faded out.
			mProgressView.setVisibility(View.VISIBLE);
			mProgressView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			mContentView.setVisibility(View.VISIBLE);
			mContentView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mContentView.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// Without animation, simply show and hide the relevant UI
			// components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mContentView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
}
