/*
 * Plays one audio source at a time in a background MediaPlayer that is driven only by broadcasts.
 * The PLAY action sets the path and, for the error-analysis screen, a given duration and start
 * offset. play then resets and prepares the player, asynchronously for URLs containing "http:".
 * When preparation finishes, the player starts and a state broadcast goes out; buffering and
 * completion broadcast too. A worker thread sends the position once a second while playing and
 * otherwise waits on its own monitor, so play, seekTo, onPrepared and onDestroy notify it after
 * each change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * @描述 音频播放
 */
public class MusicPlayService extends Service {

	private MediaPlayer player;

	private InnerReceiver receiver;

	private boolean isPause;

	/**
	 * Cleared by the stop-service command and in onDestroy to end the per-second progress loop.
	 */
	private volatile boolean needUpdate;

	private volatile boolean isLooper; // 用于线程循环以及结束标志

	private Thread workThread;

	private int currentPrecent = 0; // 缓冲的百分比

	private String currentPath = ""; // 当前播放的音频路径

	private int totalDuration = 0; // 音源的总时间长度

	/**
	 * In this mode totalDuration and startMills come from the PLAY intent rather than from the
	 * player.
	 */
	private boolean isFromAnaly = false; // 是否是来自错题解析界面

	private int startMills = 0; // 音频解析时的时间段起始点

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void play(boolean newmedia) {

		// A paused track resumes where it stopped; any other call rebuilds the player for
		// currentPath.
		if (isPause && !newmedia) {
			player.start();
		} else {
			try {
				player.reset();
				// The reset comes before the empty-path check, so an empty path leaves the player
				// idle with nothing loaded.
				if (currentPath.equals("")) {
					return;
				}
				// Buffering starts again at zero for a new source, which blocks seeks on remote
				// media until the first buffering update arrives.
				currentPrecent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Only paths containing "http:" are prepared asynchronously and started in
				// onPrepared; other paths are prepared and started right here.
				if (currentPath.contains("http:")) {
					player.prepareAsync();
				} else {
					player.prepare();

					player.start();

				}
			} catch (Exception e) {
				e.printStackTrace();
				// A source that can't be loaded is reported like a failed playback, as playState 4.
				Intent intent = new Intent(
						"com.solvito.sifa.tiku.action.PLAY_STATE");
				intent.putExtra("playState",
						4);
				sendBroadcast(intent);
			}

		}
		isPause = false;
		// 唤醒进度刷新线程
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int msec) {
		// Seeks are allowed only below the buffered share of the length: with totalDuration 60000
		// ms and 50 percent buffered, limit is 30000, so a seek to 40000 is ignored.
		int limit = totalDuration * currentPrecent / 100;
		int total = totalDuration;

		if (isFromAnaly) {
			// Here the limit counts from the start of the file: totalDuration 60000 and startMills
			// 10000 at 50 percent give a limit of 35000 and a total of 70000.
			limit = (totalDuration + startMills) * currentPrecent / 100;
			total = totalDuration + startMills;
		}

		if (!currentPath.contains("http")) {
			limit = total; // 如果是本地文件，就不考虑其缓冲
		}

		if (msec >= 0 && msec < total && msec < limit) // 这一行控制着，当前播放的时间点有没有被缓冲
		{
			player.seekTo(msec);
			// A seek made while paused also resumes playback and wakes the progress thread.
			if (isPause) {
				player.start();
				isPause = false;
				// 唤醒进度刷新线程
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// 播放完毕
				Intent intent = new Intent(
						"com.solvito.sifa.tiku.action.PLAY_STATE");
				intent.putExtra("playState",
						4);
				sendBroadcast(intent);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {

				default:
					break;
				}

				// Returning false lets MediaPlayer go on to call the completion listener, so an
				// error also ends in a playState 4 broadcast.
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {

				// In analysis mode playback jumps to the given start point and keeps the duration
				// sent by the caller.
				if (isFromAnaly) {
					player.seekTo(startMills);  // 设置到指定的播放起始点
				} else {
					totalDuration = player.getDuration();
				}
				player.start();
				// 唤醒进度刷新线程
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// 发送播放广播
				Intent intent = new Intent(
						"com.solvito.sifa.tiku.action.PLAY_STATE");
				intent.putExtra("playState",
						1);

				if (!isFromAnaly) // 音频不是来自错题解析时才发送总时长
					intent.putExtra(
							"playduration",
							totalDuration);

				sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// 记录缓冲的百分比
				currentPrecent = percent;
				// 发送缓冲广播
				Intent intent = new Intent("com.solvito.sifa.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress",
						percent);
				sendBroadcast(intent);

			}
		});

		needUpdate = true;
		isLooper = true;
		// 创建线程，用于固定时间刷新广播数据
		workThread = new Thread() {
			@Override
			public void run() {

				while (isLooper) {
					// The thread stays in the inner loop only while updates are enabled and the
					// player reports playing; a pause, stop or end of track falls through to the
					// wait.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.sifa.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);

						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
					// 不在播放时等待唤醒
					synchronized (this) {
						// this refers to the thread object, which is workThread, the monitor that
						// every notify call uses.
						try {
							if (isLooper) // onDestroy's notify may have come while the thread slept
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.sifa.tiku.action.PAUSE");
		filter.addAction("com.solvito.sifa.tiku.action.STOP");
		filter.addAction("com.solvito.sifa.tiku.action.PLAY");
		filter.addAction("com.solvito.sifa.tiku.action.SEEKTO");
		filter.addAction("com.solvito.sifa.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.sifa.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.sifa.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter,
				"com.solvito.custom.permission", null);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// 结束线程释放资源
		isLooper = false;
		// Both flags are cleared before the notify so that the woken thread leaves both loops
		// instead of waiting again.
		needUpdate = false;
		isPause = false; // 恢复暂停状态
		// 唤醒线程使其结束
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The player is released only once the thread has ended; the interrupt cuts its sleep short.
		workThread.interrupt();
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The player is released after join because the worker thread calls isPlaying and
		// getCurrentPosition on it.
		player.release();

		unregisterReceiver(receiver);

	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.solvito.sifa.tiku.action.PLAY".equals(action)) {
				boolean newmedia = intent
						.getBooleanExtra("newmedia",
								true);
				// A PLAY without a "newmedia" extra counts as new media.
				if (newmedia) {
					player.reset();
				}

				if (newmedia) {
					currentPath = intent
							.getStringExtra("newmediapath");
					// Analysis mode is read on each new-media PLAY, so a normal track turns it
					// off; a resume keeps the previous mode, path and offsets.
					isFromAnaly = intent.getBooleanExtra(
							"fromanaly", false);

					if (isFromAnaly) {
						currentPath = intent
								.getStringExtra("newmediapath");
						totalDuration = intent
								.getIntExtra(
										"playduration",
										0);
						startMills = intent
								.getIntExtra(
										"playstartmills",
										0);


					}
				}
				play(newmedia);
			} else if ("com.solvito.sifa.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.sifa.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.sifa.tiku.action.SEEKTO".equals(action)) {
				int progress = intent
						.getIntExtra(
								"currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.sifa.tiku.action.PLAY_STOP_SERVICE"
					.equals(action)) {
				// Progress updates stop before stopSelf, which leads on to onDestroy.
				needUpdate = false;
				stopSelf();
			}

		}

	}

}
