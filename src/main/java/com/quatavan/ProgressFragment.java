/*
 * Gives fragments the same fading progress view as ProgressActivity, built when the fragment
 * creates its view rather than when an activity is created. onCreateView inflates the progress
 * layout, places the subclass content in its content_view frame and keeps references to both
 * halves. Those references exist only after onCreateView, so setProgressText and showProgress need
 * the view created, and showProgress also needs an attached activity for its menu refresh.
 */
package com.quatavan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Fragment counterpart of ProgressActivity. onCreateView is final, so subclasses supply their
 * layout through onCreateContentView. It is a DialogFragment, so it can be shown as a dialog;
 * added to a container it acts as a plain fragment.
 */
public abstract class ProgressFragment extends DialogFragment {

	private FrameLayout mContentView;
	private View mProgressView;
	private TextView mProgressTextView;
	private boolean mProgressIsShown;

	protected boolean isProgressShowing() {
		return mProgressIsShown;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the container passed to onCreateView is not used for the
		// root.
		View progress = inflater.inflate(R.layout.progress, null, false);

		mContentView = (FrameLayout) progress.findViewById(R.id.content_view);
		mProgressView = progress.findViewById(R.id.progress_view);
		mProgressTextView = (TextView) progress
				.findViewById(R.id.progress_status_message);

		// The subclass gets the frame as its container, so its layout params are generated for the
		// frame.
		mContentView.addView(onCreateContentView(inflater, mContentView,
				savedInstanceState));
		return progress;
	}

	protected abstract View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);

	protected void setProgressText(int progressTextId) {
		// Resolves the resource through getString, which needs the fragment attached.
		setProgressText(getString(progressTextId));
	}

	protected void setProgressText(String string) {
		mProgressTextView.setText(string);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	protected void showProgress(final boolean show, boolean animate) {
		mProgressIsShown = show;

		// Refreshes the host activity's menu, so getActivity must not be null here.
		getActivity().supportInvalidateOptionsMenu();

		if (animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Same fade as in ProgressActivity: both views visible first, final visibility set by
			// each end listener.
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
