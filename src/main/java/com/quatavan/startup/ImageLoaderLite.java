package com.quatavan.startup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ImageLoaderLite {
	
	public static void setImage(ImageView imageView, String urlString) {
		Task task = new Task(new WeakReference<ImageView>(imageView), urlString);
		new Thread(task).start();
	}

	static class Task implements Runnable {
		
		private static final String TAG = null;
		private String mUrlString;
		private WeakReference<ImageView> mViewRef;

		public Task(WeakReference<ImageView> imageView, String urlString) {
			mViewRef = imageView;
			mUrlString = urlString;
		}

		@Override
		public void run() {
			try {
				URL url = new URL(mUrlString);
				InputStream stream = url.openConnection().getInputStream();
				final Bitmap bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				
				if (bitmap != null) {
					onLoadSuccess(bitmap);
				} else {
					onLoadFailed();
				}

			} catch (Exception e) { onLoadFailed(); }
		}

		private void onLoadSuccess(final Bitmap bitmap) {
			final ImageView imageView = mViewRef.get();
			if (imageView != null) {
				imageView.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}
		
		private void onLoadFailed() {
			Log.w(TAG, "Failed to load image for " + mUrlString);			
		}
		
	}

}
