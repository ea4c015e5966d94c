/*
 * Runs the live-class video download queue in the background through the Gensee VodDownLoader. On
 * creation it resumes every queued entry whose status is start, begin, wait or deny. It then
 * listens for app broadcasts that add, delete, begin or stop a download or ask for a list refresh.
 * The downloader reports back through the OnDownloadListener callbacks, which write the new status
 * into the matching LiveVod row through DatabaseUtil. After each command or callback, notifyData
 * broadcasts a fresh snapshot of the whole queue for the list screens.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @描述 服务下载 
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

	private static final String TAG = "DownloadService";
	
	private VodDownLoader mVodDownLoader;
	private LiveReceiver receiver;
	private IntentFilter filter;
	
	private DatabaseUtil baseUtil;

	/**
	 * Passed as the toast duration in download.
	 */
	private static final int DURTIME = 2000;
	
	@Override
	public void onCreate() {

		super.onCreate();
		
		baseUtil = new DatabaseUtil(this);
		
		ChatResource.initChatResource(this);
		// The service passes itself as the listener, so every onDL callback below arrives here.
		mVodDownLoader = VodDownLoader.instance(this,this,null);
		/*  设置是否自动下载下一个  */
		mVodDownLoader.setAutoDownloadNext(true);
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Entries left unfinished by an earlier run are restarted one by one; finished, stopped
		// and failed entries are left as they are.
		for (int i = 0; i < downloadList.size(); ++i) {
			/*  如果下载状态为下载中或者等待下载中  */
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.sifa.tiku.live.vod.add");
		filter.addAction("com.solvito.sifa.tiku.live.vod.delete");
		filter.addAction("com.solvito.sifa.tiku.live.vod.begin");
		filter.addAction("com.solvito.sifa.tiku.live.vod.stop");
		filter.addAction("com.solvito.sifa.tiku.live.vod.notifylist.service");					/* 发送广播 刷新列表信息 通知  */
		// Only senders holding "com.solvito.custom.permission" can reach this receiver.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients reach the service only through broadcasts.
		return null;
	}

	/*
	 * 点播文件下载完毕，生成文件在 path
	 */
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Each callback expects the database to already hold a row for this download id; the
		// status is stored as the string form of the downloader's status code.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status +", localPath= "+localPath);
	}

	/*
	 * 点播下载进度百分
	 */
	@Override
	public void onDLPosition(String downLoadId, int percent) {
			// The percentage is not stored; the refreshed snapshot carries each entry's current
			// percent read from the downloader.
			notifyData(6);
	}

	/*
	 * 已经准备好 可以下载
	 */
	private String currentVodId;
	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = 100+""; // 标记为准备中
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	/*
	 * 开始下载
	 */
	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	/*
	 * 停止下载
	 */
	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is the empty string is left untouched, and no refresh is broadcast
		// for it.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}
	
	@Override
	public void onDLError(final String downLoadId, int errorCode) {

		// The error code is not kept; the row is only marked as failed.
		final LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	/*
	 * 服务销毁
	 */
	@Override
	public void onDestroy() {
		// The receiver is unregistered before the downloader is released, so no later command
		// reaches a released downloader.
		unregisterReceiver(receiver);
		mVodDownLoader.release();	/* 释放vod */
		mVodDownLoader = null;
		super.onDestroy();
	}
	
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+action);
			if ("com.solvito.sifa.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.sifa.tiku.live.vod.delete".equals(action)) {

				// Every id in the "vodlist" extra is deleted in one call, then the refreshed queue
				// is broadcast.
				ArrayList<String> vodlist = intent.getStringArrayListExtra("vodlist");
				mVodDownLoader.delete(vodlist);
				notifyData(1);

			} else if ("com.solvito.sifa.tiku.live.vod.begin".equals(action)) {
				
				// Unlike the add action, begin calls the downloader directly, so its return code
				// shows no toast.
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
				
			} else if ("com.solvito.sifa.tiku.live.vod.stop".equals(action)) {
				
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
				
			} else if ("com.solvito.sifa.tiku.live.vod.notifylist.service".equals(action)) {
				
				notifyData(4);
				
			}	
		}

	}

	/**
	 * 下载指定的点播文件，失败时提示原因
	 */
	private void download(final String vodId) {
		/* 设置是否自动下载下一个 */
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {			
			// The return code picks the toast: 1 already queued, 3 storage card problem, 4 target
			// missing, 5 empty argument, 6 empty download address; any other value shows nothing.
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			default:
				break;
			}
		}
		
	
	}

	
	/**
	 * Static, so the sequence number keeps rising across service instances in the same process;
	 * each broadcast carries the next value.
	 */
	private static int index = 0;
	private void notifyData(int tag) {

		// The tag only changes logging: 5, sent after a finished download, adds a log of the list
		// size and names. Receivers cannot tell which event caused a broadcast.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();

		
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload", "downloadList : " +downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			// Each downloader entry is copied field by field into a VodDownEntity so the list can
			// travel as a Serializable extra; an empty queue still broadcasts an empty list.
			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : " +downloadList.get(i).getNickName());
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		Intent intent = new Intent("com.solvito.sifa.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable) downlist);
		// The flag is always 0 from this service.
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
	
}
