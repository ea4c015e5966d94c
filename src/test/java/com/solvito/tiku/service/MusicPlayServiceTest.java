/*
 * Robolectric tests for the music playback service, driven by broadcasts with the ACTION prefix
 * and observed through the PLAY_STATE, PLAY_UPDATE_PROGRESS and CURRENT_MUSIC_CHANGED broadcasts
 * it sends back. ShadowMediaPlayer supplies media durations, and reflection reads the service's
 * private player and workThread fields. The tests cover starting, progress, completion, playback
 * errors, pause, resume, stop, stopping the service, and how seeks are bounded by the total length
 * and, for streams, by the buffered part.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	/**
	 * Prefix of every action sent to and from the service.
	 */
	private static final String ACTION = "com.solvito.sifa.tiku.action.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() throws Exception {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED" }) {
			filter.addAction(ACTION + action);
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(MusicPlayService.class).create();
		Field field = MusicPlayService.class.getDeclaredField("player");
		field.setAccessible(true);
		// The same MediaPlayer the service uses, so the tests can read its position and state.
		player = (MediaPlayer) field.get(controller.get());
		/* As on a phone, the progress thread waits before anything plays. */
		field = MusicPlayService.class.getDeclaredField("workThread");
		field.setAccessible(true);
		// Polls every 10 ms with no deadline, so a thread that never reaches WAITING hangs setUp.
		while (((Thread) field.get(controller.get())).getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast and runs the service's handling before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path, int duration) {
		// The shadow player needs media info for a data source before it can prepare it: duration
		// in ms, and a preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(duration, 0));
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
	}

	private void seekTo(int msec) {
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", msec));
	}

	private void buffered(int percent) throws Exception {
		// Fetches the listener the service registered on the player, so the test can report
		// buffering as a stream would.
		Field field = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
		field.setAccessible(true);
		((MediaPlayer.OnBufferingUpdateListener) field.get(player)).onBufferingUpdate(player, percent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> received(String action) {
		List<Intent> list = new ArrayList<>();
		for (Intent intent : received) {
			// Keeps arrival order, so index 0 is the first broadcast of that action.
			if (intent.getAction().equals(ACTION + action)) {
				list.add(intent);
			}
		}
		return list;
	}

	@Test
	public void playsLocalPathWithStateProgressAndCompletion() throws Exception {
		play("/sdcard/music/a.mp3", 5000);
		assertTrue(player.isPlaying());
		Intent started = received("PLAY_STATE").get(0);
		// A start sends playState 1 with the track's duration.
		assertEquals(1, started.getIntExtra("playState", 0));
		assertEquals(5000, started.getIntExtra("playduration", 0));

		long deadline = System.currentTimeMillis() + 5000;
		// Progress comes from the service's own thread, so the loop sleeps and idles for up to 5
		// seconds.
		while (received("PLAY_UPDATE_PROGRESS").isEmpty() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(received("PLAY_UPDATE_PROGRESS").get(0).hasExtra("currentProgress"));

		// Advancing the clock 5000 ms plays the 5000 ms track to its end in the shadow player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(4, received("PLAY_STATE").get(1).getIntExtra("playState", 0));
	}

	@Test
	public void failedPlaybackIsReportedAsCompleted() {
		MediaInfo info = new MediaInfo(5000, 0);
		// The error fires 1000 ms into playback, and the service reports it with the same state 4
		// as a finished track.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/music/bad.mp3"), info);
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "/sdcard/music/bad.mp3"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(4, received("PLAY_STATE").get(1).getIntExtra("playState", 0));
	}

	@Test
	public void pauseResumeStopAndStopService() {
		play("/sdcard/music/b.mp3", 5000);
		send(new Intent(ACTION + "PAUSE"));
		assertFalse(player.isPlaying());
		// newmedia false resumes the current track rather than loading another and sends no new
		// PLAY_STATE, hence the count of 1.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(1, received("PLAY_STATE").size());

		send(new Intent(ACTION + "STOP"));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void seekStaysWithinTotalAndBufferedPart() throws Exception {
		play("/sdcard/music/c.mp3", 60000);
		seekTo(50000);
		assertEquals(50000, player.getCurrentPosition());
		// Seeks to the full length (60000) and below zero are ignored, so the position stays at
		// 50000.
		seekTo(60000);
		seekTo(-1);
		assertEquals(50000, player.getCurrentPosition());

		play("http://127.0.0.1/d.mp3", 60000);
		// Half of the 60000 ms stream is buffered, so seeks may reach at most 30000.
		buffered(50);
		assertEquals(50, received("CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));
		seekTo(29000);
		assertEquals(29000, player.getCurrentPosition());
		seekTo(31000);
		// 31000 lies past the buffered 30000, so the seek is ignored and 29000 stays.
		assertEquals(29000, player.getCurrentPosition());

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/e.mp3"), new MediaInfo(80000, 0));
		// The 80000 ms file plays as a 60000 ms clip starting at 10000, so the player begins at
		// 10000.
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", "http://127.0.0.1/e.mp3")
				.putExtra("fromanaly", true).putExtra("playduration", 60000).putExtra("playstartmills", 10000));
		assertEquals(10000, player.getCurrentPosition());
		// A clip's state broadcast carries no playduration.
		assertFalse(received("PLAY_STATE").get(2).hasExtra("playduration"));
		buffered(50);
		seekTo(34000);
		assertEquals(34000, player.getCurrentPosition());
		seekTo(36000);
		// With a clip, the same 50 percent allows 34000 but not 36000, a bound above the 30000 of
		// the plain stream.
		assertEquals(34000, player.getCurrentPosition());
	}
}
