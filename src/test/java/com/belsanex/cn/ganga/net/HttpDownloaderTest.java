/*
 * Tests the downloader end to end against a local TestServer under Robolectric. Each test builds a
 * RequestConfig. The download helper points it at the server, records the state and thread the
 * callback reports, starts the task, and idles the main looper until a state arrives. The tests
 * cover file, path, stream, array, ByteBuffer and StreamWritable targets, resuming a partial file
 * with Range, custom headers and method, and retrying before an error.
 */
package com.belsanex.cn.ganga.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import com.belsanex.cn.ganga.util.StreamWritable;
import com.sun.net.httpserver.Headers;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.TestServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
	/**
	 * This is the body the server sends; each test checks that its target ends up holding exactly
	 * these bytes.
	 */
	private final byte[] data = "bytes of a game resource".getBytes();
	private TestServer server;
	private File file;
	/**
	 * These are written by the callback, which may run on a background thread, and polled from the
	 * test thread, hence volatile.
	 */
	private volatile TaskState state;
	private volatile Thread callbackThread;

	@Before
	public void setUp() throws Exception {
		// Building the activity runs its onCreate, which initialises NetUtils. The target file
		// lives in the app's files directory.
		file = new File(Robolectric.buildActivity(AppActivity.class).setup().get().getFilesDir(), "res.bin");
		server = new TestServer(data);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private TaskState download(RequestConfig config, Object target) throws InterruptedException {
		// Cleared first so idleUntil waits for this download's state, not one left over from an
		// earlier call in the same test.
		state = null;
		config.url = server.url();
		config.target = target;
		config.callback = (task, s) -> {
			callbackThread = Thread.currentThread();
			state = s;
		};
		new HttpDownloader(config).start();
		// idleUntil gives up after about five seconds, so a download that never reports returns
		// null here.
		TestServer.idleUntil(() -> state != null);
		return state;
	}

	@Test
	public void downloadsIntoFileAndTellsCallbackOnHandlerThread() throws Exception {
		RequestConfig config = new RequestConfig();
		config.handler = new Handler(Looper.getMainLooper());
		assertEquals(TaskState.Finished, download(config, file));
		// With a main-looper handler, the Listener posts the callback there, so it must have run
		// on the main thread.
		assertSame(Looper.getMainLooper().getThread(), callbackThread);
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void fillsStreamArrayBufferAndWritableTargets() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		assertEquals(TaskState.Finished, download(new RequestConfig(), stream));
		assertArrayEquals(data, stream.toByteArray());

		byte[] array = new byte[data.length];
		download(new RequestConfig(), array);
		assertArrayEquals(data, array);

		ByteBuffer buffer = ByteBuffer.allocate(data.length);
		download(new RequestConfig(), buffer);
		// array() returns the whole backing array; it matches data only because the capacity
		// equals data's length.
		assertArrayEquals(data, buffer.array());

		final ByteArrayOutputStream taken = new ByteArrayOutputStream();
		download(new RequestConfig(), new StreamWritable() {
			public void write(OutputStream os) {
			}

			public int size() {
				return 0;
			}

			public void append(byte[] bytes, int offset, int length) {
				taken.write(bytes, offset, length);
			}
		});
		assertArrayEquals(data, taken.toByteArray());
	}

	@Test
	public void resumesPartWrittenFile() throws Exception {
		Files.write(file.toPath(), Arrays.copyOf(data, 5));
		// The target here is a path string rather than a File. With 5 bytes on disk, the request
		// must carry "bytes=5-", and the 206 reply is appended.
		assertEquals(TaskState.Finished, download(new RequestConfig(), file.getPath()));
		assertEquals("bytes=5-", server.requests.get(0).getRequestHeaders().getFirst("Range"));
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void sendsHeadersAndMethodButNotAtNames() throws Exception {
		RequestConfig config = new RequestConfig();
		config.headers.put("X-Game", "1");
		// Header names starting with @ must stay out of the request, as the last assertion checks.
		config.headers.put("@local", "2");
		config.set(RequestConfig.METHOD, "PUT");
		// Even with a null target a request is sent; only its method and headers are checked.
		download(config, null);
		Headers headers = server.requests.get(0).getRequestHeaders();
		assertEquals("PUT", server.requests.get(0).getRequestMethod());
		assertEquals("1", headers.getFirst("X-Game"));
		assertFalse(headers.containsKey("@local"));
	}

	@Test
	public void retriesAndThenReportsError() throws Exception {
		server.status = 404;
		assertEquals(TaskState.Error, download(new RequestConfig(), null));
		// A 404 on every attempt gives four requests in all, the first and three repeats, before
		// Error is reported.
		assertEquals(4, server.requests.size());
	}
}
