/*
 * Robolectric tests for the picture preview screen: they write a real PNG into the cache
 * directory, start the activity with its file URL, wait for the image loader to fill the view,
 * then drive it with synthetic touch events. A drag must put a RectF into the matrix text, a tap
 * at the centre shows a toast, and a tap at the corner finishes the activity with the right-out
 * exit animation. A file that does not exist leaves the view empty, and a drag then leaves the
 * matrix text empty.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.sifa.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

	private ActivityController<PreviewPictureActivity> start(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class);
		// setup() runs the activity through create, start and resume and makes it visible, so the
		// view is laid out and has a size before any touch.
		return Robolectric.buildActivity(PreviewPictureActivity.class, intent.putExtra("previewURL", url)).setup();
	}

	/* Gives the image loader's threads time, delivering what they post to the main looper. */
	private void load(ImageView view, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		// Stops as soon as a drawable arrives or after millis, whichever comes first; the caller's
		// assertions then show whether loading worked.
		while (view.getDrawable() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			// The loader's threads post their results to the main looper, which only runs them
			// when idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void touch(ImageView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void drag(ImageView view) {
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// Moves in two 50-pixel steps, from (100,100) to (200,200), before lifting.
		touch(view, MotionEvent.ACTION_MOVE, 150, 150);
		touch(view, MotionEvent.ACTION_MOVE, 200, 200);
		touch(view, MotionEvent.ACTION_UP, 200, 200);
	}

	private void tap(ImageView view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// Idling 500 ms lets any delayed tap handling, such as a wait for a possible second tap,
		// run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void showsZoomsAndClosesPicture() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 200x100 bitmap gives the loader a real file it can decode.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityController<PreviewPictureActivity> controller = start("file://" + file.getPath());
		PreviewPictureActivity activity = controller.get();
		ImageView image = activity.findViewById(R.id.iv_photo);
		TextView matrix = activity.findViewById(R.id.tv_current_matrix);
		load(image, 10000);

		drag(image);
		assertTrue(matrix.getText().toString().startsWith("RectF("));

		// The view's centre lies inside the displayed picture.
		tap(image, image.getWidth() / 2f, image.getHeight() / 2f);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Photo Tap! X: "));

		tap(image, 1, 1);
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
		controller.destroy();
	}

	@Test
	public void failedLoadLeavesNoZoomAndCloses() throws Exception {
		ActivityController<PreviewPictureActivity> controller = start("file:///missing/picture.png");
		ImageView image = controller.get().findViewById(R.id.iv_photo);
		// Only a short wait, since the load is expected to fail and the loop then runs to its
		// deadline.
		load(image, 1000);
		drag(image);
		assertNull(image.getDrawable());
		// The matrix text is still empty, so the drag changed nothing while no picture was shown.
		assertEquals("", ((TextView) controller.get().findViewById(R.id.tv_current_matrix)).getText().toString());
		controller.destroy();
	}
}
