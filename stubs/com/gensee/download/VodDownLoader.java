// Stand-in for the Gensee SDK (not served by any registry): downloads recordings over HTTP from the
// address in the system property "vod.source" (the id is appended), one at a time in queue order,
// on a thread of its own, into dir/<id>.
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VodDownLoader {

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLStop(String downLoadId);

		void onDLFinish(String downLoadId, String localPath);

		void onDLError(String downLoadId, int errorCode);
	}

	/* The SDK keeps its own record of the entries, so they outlive one downloader. Also the lock. */
	private static final Map<String, VodDownLoadEntity> ENTRIES = new LinkedHashMap<>();

	private final OnDownloadListener listener;
	private final File dir;
	private final List<String> queue = new ArrayList<>();
	private String current;
	private Thread worker;
	private boolean autoNext;
	private boolean released;

	private VodDownLoader(OnDownloadListener listener, File dir) {
		this.listener = listener;
		this.dir = dir;
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(listener, dir != null ? new File(dir) : new File(context.getFilesDir(), "vod"));
	}

	public void setAutoDownloadNext(boolean autoNext) {
		synchronized (ENTRIES) {
			this.autoNext = autoNext;
		}
	}

	public List<VodDownLoadEntity> getDownloadList() {
		synchronized (ENTRIES) {
			return new ArrayList<>(ENTRIES.values());
		}
	}

	/* 5: no id, 6: no source address, 1: already waiting or downloading, 0: queued. */
	public int download(String id) {
		if (id == null || id.isEmpty()) {
			return 5;
		}
		String source = System.getProperty("vod.source");
		if (source == null || source.isEmpty()) {
			return 6;
		}
		synchronized (ENTRIES) {
			if (queue.contains(id) || running(id)) {
				return 1;
			}
			VodDownLoadEntity entity = ENTRIES.get(id);
			if (entity == null) {
				entity = new VodDownLoadEntity(id);
				ENTRIES.put(id, entity);
			}
			entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
			queue.add(id);
			if (current == null) {
				next();
			}
		}
		return 0;
	}

	public void stop(String id) {
		synchronized (ENTRIES) {
			boolean running = id != null && running(id);
			if (!queue.remove(id) && !running) {
				return;
			}
			ENTRIES.get(id).nStatus = VodDownLoadStatus.STOP.getStatus();
			if (running) {
				end();
			}
			listener.onDLStop(id);
		}
	}

	public void delete(List<String> ids) {
		synchronized (ENTRIES) {
			for (String id : ids) {
				queue.remove(id);
				ENTRIES.remove(id);
				new File(dir, id).delete();
				if (running(id)) {
					end();
				}
			}
		}
	}

	/* Ends the running transfer quietly; every status stays as it is. */
	public void release() {
		synchronized (ENTRIES) {
			released = true;
		}
	}

	private boolean running(String id) {
		return !released && id.equals(current);
	}

	/* Whether the calling thread is the running transfer's, which a stop, delete or release ends. */
	private boolean mine() {
		return !released && worker == Thread.currentThread();
	}

	private void end() {
		current = null;
		worker = null;
		if (autoNext) {
			next();
		}
	}

	private void next() {
		if (released || queue.isEmpty()) {
			return;
		}
		current = queue.remove(0);
		final VodDownLoadEntity entity = ENTRIES.get(current);
		entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
		worker = new Thread(() -> transfer(entity));
		worker.start();
	}

	/* Every effect is made under the lock, and only while this transfer is still the running one. */
	private void transfer(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		int code = -1;
		File part = null;
		try {
			synchronized (ENTRIES) {
				if (!mine()) {
					return;
				}
				listener.onDLPrepare(id);
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("vod.source") + id)
					.openConnection();
			code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			dir.mkdirs();
			part = File.createTempFile("vod", ".part", dir);
			synchronized (ENTRIES) {
				if (!mine()) {
					return;
				}
				entity.nLength = connection.getContentLengthLong();
				entity.nPercent = 0;
				entity.nStatus = VodDownLoadStatus.START.getStatus();
				listener.onDLStart(id);
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					int percent = entity.nLength > 0 ? (int) (done * 100 / entity.nLength) : 0;
					synchronized (ENTRIES) {
						if (!mine()) {
							return;
						}
						if (percent != entity.nPercent) {
							entity.nPercent = percent;
							listener.onDLPosition(id, percent);
						}
					}
				}
			}
			synchronized (ENTRIES) {
				File file = new File(dir, id);
				if (!mine()) {
					return;
				}
				if (!part.renameTo(file)) {
					throw new IOException("rename " + part);
				}
				entity.nPercent = 100;
				entity.nStatus = VodDownLoadStatus.FINISH.getStatus();
				listener.onDLFinish(id, file.getPath());
			}
		} catch (IOException e) {
			synchronized (ENTRIES) {
				if (mine()) {
					entity.nStatus = VodDownLoadStatus.FAILED.getStatus();
					listener.onDLError(id, code);
				}
			}
		} finally {
			if (part != null) {
				part.delete();
			}
			synchronized (ENTRIES) {
				if (mine()) {
					end();
				}
			}
		}
	}
}
