/*
 * Shows one image full screen, loaded by the shared image loader from the launching intent's
 * "previewURL" extra. A PhotoViewAttacher is put on the view only when loading completes. Its
 * three inner listeners then handle input: a tap on the photo toasts the tap position in percent,
 * each matrix change writes the displayed rectangle into a text view, and a tap on the view closes
 * the activity with a slide-out animation. onDestroy cleans up the attacher if one was made.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.sifa.R;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * @描述 图片预览
 */
public class PreviewPictureActivity extends Activity {

	/**
	 * Formats a tap position already scaled to percent; for x = 0.25 and y = 0.5 the toast reads
	 * "Photo Tap! X: 25.00 % Y:50.00 %".
	 */
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

	private Toast mCurrentToast;
	private ImageView mImageView;
	private TextView mBack;
	private TextView mCurrMatrixTv;

	private PhotoViewAttacher mAttacher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView, so these calls come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFormat(
				android.graphics.PixelFormat.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_picture);
		findViewById();
		initData();
	}

	private void findViewById() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	private void initData() {
		String URL = this.getIntent().getExtras().getString("previewURL");
		ExamApplication.imageLoader.displayImage(URL, mImageView,
				Utils.options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Zoom and all three listeners exist only after a successful load; if
						// loading fails or is cancelled, nothing is attached, tapping does not
						// close the screen, and onDestroy finds mAttacher null.
						mAttacher = new PhotoViewAttacher(mImageView);
						mAttacher.setOnViewTapListener(new ViewTapListener());
						mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
						mAttacher.setOnPhotoTapListener(new PhotoTapListener());
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mAttacher != null) {
			mAttacher.cleanup();
		}
	}
	
	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			float xPercentage = x * 100f;
			float yPercentage = y * 100f;
			
			// Cancelling the previous toast keeps rapid taps from queueing several toasts, so only
			// the latest position shows.
			if (mCurrentToast != null)
				mCurrentToast.cancel();

			mCurrentToast = Toast.makeText(PreviewPictureActivity.this,
					String.format(PHOTO_TAP_TOAST_STRING, xPercentage, yPercentage),
					Toast.LENGTH_SHORT);
			mCurrentToast.show();
		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			mCurrMatrixTv.setText(rect.toString());
		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {
		@Override
		public void onViewTap(View view, float x, float y) {
			// The transition override follows finish so that the closing animation replaces the
			// default one.
			PreviewPictureActivity.this.finish();
			PreviewPictureActivity.this.overridePendingTransition(
					R.anim.animation,
					R.anim.animation_right_out);
		}

	}
}
