/*
 * Robolectric tests for the recording download service, run against an HTTP server on the loopback
 * address whose URL goes into the system property vod.source. Each test inserts the live_vod row,
 * drives the service with broadcasts named by the VOD prefix (add, stop, begin, delete,
 * notifylist.service), and waits until both the database row and the latest notifyWTKlist
 * broadcast show the expected status. Downloaded files are compared byte for byte with what the
 * server sent.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	/**
	 * Prefix of every broadcast action exchanged with the service.
	 */
	private static final String VOD = "com.solvito.sifa.tiku.live.vod.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> lists = new ArrayList<>();
	/**
	 * Synchronized because server threads add to it while the test thread reads it; it records
	 * each requested id in arrival order.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/* Recordings named "slow..." are served half, then the rest once the gate opens. */
	private final CountDownLatch gate = new CountDownLatch(1);
	private HttpServer server;
	private DatabaseUtil baseUtil;
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for vod.source.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool serves requests concurrently, so one held at the gate does not block the
		// next.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/vod/", exchange -> {
			// Drops the leading "/vod/" (5 characters), so the path /vod/a1 gives id a1.
			String id = exchange.getRequestURI().getPath().substring(5);
			requests.add(id);
			if (id.startsWith("missing")) {
				// Length -1 means no body is sent, so the client sees only the 404.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] body = body(id);
			// The full length of 50000 is announced ahead, so the client knows the total and can
			// report percentages.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Sends the first 25000 bytes and flushes them, so the client receives them before
				// a slow body stalls at the gate.
				out.write(body, 0, body.length / 2);
				out.flush();
				if (id.startsWith("slow")) {
					gate.await();
				}
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		// Set before any download is started, since the downloader builds each request from this
		// address.
		System.setProperty("vod.source", "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lists.add(intent);
			}
		}, new IntentFilter(VOD + "notifyWTKlist"));
		baseUtil = new DatabaseUtil(app);
		// create() runs onCreate only; the tests then reach the service through broadcasts rather
		// than start commands.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		// Opens the gate first so no handler thread stays blocked in a slow body when the server
		// stops.
		gate.countDown();
		controller.destroy();
		server.stop(0);
	}

	private static byte[] body(String id) {
		byte[] body = new byte[50000];
		// Every byte is the id's hash code cast to a byte, so different ids can give different
		// content to compare.
		Arrays.fill(body, (byte) id.hashCode());
		return body;
	}

	/* The row that the app's recording list would have made. */
	private void insert(String id) {
		// Only vodId is set; status and localPath stay null until the service writes them.
		baseUtil.getWritableDatabase().execSQL("INSERT INTO live_vod (vodId) VALUES (?)", new Object[] { id });
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling delivers the broadcast to the service's receiver and runs what it posts, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(String id, VodDownLoadStatus status) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		/* The downloader's thread writes the row, then sends the list. */
		while (!String.valueOf(status.getStatus()).equals(baseUtil.queryByVodId(id).status)
				|| lists.isEmpty() || listed(id) == null || listed(id).getnStatus != status.getStatus()) {
			assertTrue(id + " never " + status, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			// Idling delivers the list broadcasts that come from the downloader's thread to the
			// test's receiver.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private VodDownEntity listed(String id) {
		@SuppressWarnings("unchecked")
		List<VodDownEntity> list = (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity");
		for (VodDownEntity entity : list) {
			if (entity.getDownloadId.equals(id)) {
				return entity;
			}
		}
		return null;
	}

	private void assertDownloaded(String id) throws Exception {
		String path = baseUtil.queryByVodId(id).localPath;
		// localPath comes from the row, so this checks both that the service recorded the path and
		// that the file is complete.
		assertArrayEquals(body(id), Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void downloadsAddedRecordingsInOrder() throws Exception {
		insert("a1");
		insert("a2");
		send(new Intent(VOD + "add").putExtra("vodId", "a1"));
		send(new Intent(VOD + "add").putExtra("vodId", "a2"));
		waitFor("a1", VodDownLoadStatus.FINISH);
		waitFor("a2", VodDownLoadStatus.FINISH);
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one request each, in add order: a1 and a2 were each fetched once, a1 first.
		assertEquals(Arrays.asList("a1", "a2"), requests);
		assertDownloaded("a1");
		assertDownloaded("a2");
		assertEquals(100, listed("a1").getnPercent);
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), listed("a2").getnStatus);
		assertEquals(100, listed("a2").getnPercent);
	}

	@Test
	public void addStopBeginDeleteAndList() throws Exception {
		// An empty vodId is refused with a toast.
		send(new Intent(VOD + "add").putExtra("vodId", ""));
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());

		insert("slow1");
		send(new Intent(VOD + "add").putExtra("vodId", "slow1"));
		// START needs only the first half of the body; the second half is held at the gate.
		waitFor("slow1", VodDownLoadStatus.START);
		send(new Intent(VOD + "add").putExtra("vodId", "slow1"));
		// A second add for a recording already downloading is refused with a toast.
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());

		send(new Intent(VOD + "stop").putExtra("vodId", "slow1"));
		waitFor("slow1", VodDownLoadStatus.STOP);
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("slow1").getnStatus);
		// The gate opens after the stop, so begin's new request is served in full.
		gate.countDown();
		send(new Intent(VOD + "begin").putExtra("vodId", "slow1"));
		waitFor("slow1", VodDownLoadStatus.FINISH);
		assertDownloaded("slow1");

		send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<>(Arrays.asList("slow1"))));
		// Delete drops the entry from the list and the file from disk, but the row and its
		// localPath remain, which is why the lookup below still works.
		assertEquals(null, listed("slow1"));
		assertFalse(new File(baseUtil.queryByVodId("slow1").localPath).exists());

		int sent = lists.size();
		send(new Intent(VOD + "notifylist.service"));
		// notifylist.service makes exactly one more list broadcast.
		assertEquals(sent + 1, lists.size());
	}

	@Test
	public void missingRecordingFails() throws Exception {
		insert("missing1");
		send(new Intent(VOD + "add").putExtra("vodId", "missing1"));
		// A 404 drives both the row and the list to FAILED.
		waitFor("missing1", VodDownLoadStatus.FAILED);
	}

	@Test
	public void newServiceQueuesUnfinishedAgain() throws Exception {
		insert("slow2");
		send(new Intent(VOD + "add").putExtra("vodId", "slow2"));
		waitFor("slow2", VodDownLoadStatus.START);
		// The new service finds slow2 unfinished and requests it again, which is why two requests
		// appear below.
		controller.destroy();
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		gate.countDown();
		waitFor("slow2", VodDownLoadStatus.FINISH);
		assertEquals(Arrays.asList("slow2", "slow2"), requests);
		assertDownloaded("slow2");
	}
}
