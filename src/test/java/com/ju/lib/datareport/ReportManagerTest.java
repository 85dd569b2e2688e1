/*
 * Runs the library end to end under Robolectric against MockWebServer. Each test clears the
 * singletons, builds a strategy as JSON text with serve and type, then drives a reporter. Uploads
 * run on other threads, so results are read through next() for requests in arrival order and
 * through waitFor for database counts.
 */
package com.ju.lib.datareport;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library as an app calls it, against a local server: GET /strategy answers mStrategy (404 while null), POST /report/* answers 200, anything else 404. */
@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
	/**
	 * A type block with only status false, which switches that record type off.
	 */
	private static final String OFF = "{\"status\":false}";

	private final MockWebServer mServer = new MockWebServer();

	/**
	 * Volatile because the dispatcher reads it on the server's threads while tests write it.
	 */
	private volatile String mStrategy;

	private Context mContext;

	private ReportDatabase mDatabase;

	@Before
	public void setUp() throws Exception {
		// Clearing both INSTANCE fields by reflection gives each test a new manager, new reporters
		// and a helper bound to this test's application.
		reset(ReportManager.class);
		reset(ReportDatabase.class);
		mContext = RuntimeEnvironment.getApplication();
		mDatabase = ReportDatabase.getInstance(mContext);
		mServer.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.startsWith("/strategy") && mStrategy != null) {
					return new MockResponse().setBody(mStrategy);
				}
				return new MockResponse().setResponseCode(path.startsWith("/report/") ? 200 : 404);
			}
		});
		mServer.start();
	}

	@After
	public void tearDown() throws Exception {
		mServer.shutdown();
	}

	private static void reset(Class<?> singleton) throws Exception {
		Field field = singleton.getDeclaredField("INSTANCE");
		field.setAccessible(true);
		field.set(null, null);
	}

	private String type(String path, int fileSize, int duration, boolean isUseEncrypt) {
		// mServer.url makes an absolute address on this server, so uploads come back to it;
		// duration is in seconds, so 3600 is one hour.
		return "{\"status\":true,\"fileSize\":" + fileSize + ",\"duration\":" + duration + ",\"url\":\"" + mServer.url(path)
				+ "\",\"isUseEncrypt\":" + isUseEncrypt + "}";
	}

	/** A strategy with tags ["a"]; zipAes sets both compress and encrypt. */
	private void serve(boolean zipAes, String exception, String debug, String cycle) {
		// A null type argument writes JSON null, which Strategy turns into a null TypeStrategy;
		// businessStrategy is null in every test.
		mStrategy = "{\"tags\":[\"a\"],\"compress\":" + zipAes + ",\"encrypt\":" + zipAes + ",\"exceptionStrategy\":" + exception
				+ ",\"debugStrategy\":" + debug + ",\"businessStrategy\":null,\"cycleStrategy\":" + cycle + "}";
	}

	private Reporter reporter() {
		return ReportManager.getInstance(mContext, "device", "1.0", mServer.url("/strategy").toString()).getReporter("app");
	}

	private static ReportBean bean(int type, String eventCode) {
		return new ReportBean("app", type, eventCode, "{\"extraMessage\":\"m\"}");
	}

	private RecordedRequest next() throws Exception {
		RecordedRequest request = mServer.takeRequest(5, SECONDS);
		assertNotNull(request);
		return request;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times every 50 ms, about five seconds, then asserts once more, so a
		// timeout fails on the condition's last value.
		for (int i = 0; i < 100 && !condition.call(); i += 1) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	/** Reads back the zip-then-AES chain of ReportPoster. */
	private static JSONArray unzipAes(RecordedRequest post) throws Exception {
		// Decrypts before gunzipping, the reverse of the compress-then-encrypt order.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("REPLACE_KEY_0016".getBytes(), "AES"),
				new IvParameterSpec("REPLACE_IV_00016".getBytes()));
		byte[] zipped = cipher.doFinal(post.getBody().readByteArray());
		return new JSONArray(new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void getInstanceKeepsOneManagerAndRefusesEmptyDeviceId() {
		assertThrows(IllegalArgumentException.class, () -> ReportManager.getInstance(mContext, "", "1.0"));
		ReportManager manager = ReportManager.getInstance(mContext, "device", "1.0");
		// A second getInstance with another strategy URL still returns the first manager.
		assertSame(manager, ReportManager.getInstance(mContext, "device", "1.0", "http://127.0.0.1:1/strategy"));
	}

	@Test
	public void getReporterKeepsOneReporterPerKeyAndRefusesEmptyKey() {
		ReportManager manager = ReportManager.getInstance(mContext, "device", "1.0");
		assertSame(manager.getReporter("app"), manager.getReporter("app"));
		assertNotSame(manager.getReporter("app"), manager.getReporter("other"));
		assertThrows(IllegalArgumentException.class, () -> manager.getReporter(""));
	}

	@Test
	public void reportStoresBeansAndAsksForStrategyThenFiltersByTagAndOffType() throws Exception {
		serve(false, type("/report/e", 10, 3600, true), OFF, null);
		Reporter reporter = reporter();
		reporter.report(bean(0, "a"));
		assertEquals("/strategy?key=app&deviceId=device&version=1.0", next().getPath());
		// The tag a, type 0 bean is stored; with fileSize 10 and a duration of one hour it is not
		// uploaded yet.
		waitFor(() -> mDatabase.getCount("app", 0) == 1);
		assertNotNull(reporter.getStrategy());

		reporter.report(Arrays.asList(bean(1, "a"), bean(0, "b"), bean(0, "a")));
		// Of the three new beans only the type 0 bean with tag a is stored: debug type 1 is off
		// and tag b is not listed, so the count goes from 1 to 2.
		waitFor(() -> mDatabase.getCount("app", 0) == 2);
		for (ReportBean stored : mDatabase.query("app", 0)) {
			assertEquals("a", stored.getEventCode());
		}
		assertEquals(0, mDatabase.getCount("app", 1));
	}

	@Test
	public void getStrategyWaitsForItTellsListenerAndDeletesStoredRecordsItLeavesOut() throws Exception {
		serve(false, type("/report/e", 10, 3600, true), OFF, null);
		Reporter reporter = reporter();
		BlockingQueue<Strategy> heard = new LinkedBlockingQueue<Strategy>();
		reporter.setStrategyListener(heard::add);
		reporter.report(Arrays.asList(bean(0, "a"), bean(0, "b"), bean(1, "a")));
		// Blocks until the fetch started by report completes.
		Strategy strategy = reporter.getStrategy();
		assertEquals(Collections.singleton("a"), new HashSet<String>(strategy.getTags()));
		assertEquals(10, strategy.getExceptionStrategy().getFileSize());
		assertSame(strategy, heard.poll(5, SECONDS));
		// Records stored before the strategy arrived are filtered after it: the tag b row and the
		// type 1 row go, leaving one.
		waitFor(() -> mDatabase.getCount("app", 0) == 1 && mDatabase.getCount("app", 1) == 0);
	}

	@Test
	public void getStrategyIsNullWhenServerRefuses() {
		// serve is never called, so the GET gets 404 and getStrategy returns null.
		assertNull(reporter().getStrategy());
	}

	@Test
	public void uploadPostsZippedEncryptedBatchOfFileSizeAndDeletesIt() throws Exception {
		// fileSize 2 with three records: one batch of two is posted and deleted, and the third
		// stays.
		serve(true, type("/report/e", 2, 3600, true), null, null);
		reporter().report(Arrays.asList(bean(0, "a"), bean(0, "a"), bean(0, "a")));
		next();
		RecordedRequest post = next();
		assertEquals("/report/e", post.getPath());
		JSONArray batch = unzipAes(post);
		assertEquals(2, batch.length());
		// Records are rewritten before upload: the extraMessage m gains a comma and a reportTime
		// part.
		assertTrue(batch.getJSONObject(0).getString("extraMessage").startsWith("m,{reportTime:"));
		waitFor(() -> mDatabase.getCount("app", 0) == 1);
	}

	@Test
	public void cycleRecordOlderThanDurationGoesAsPlainJson() throws Exception {
		// Cycle type 4 with duration 0 makes any record old enough to send; isUseEncrypt false
		// sends plain JSON even though compress and encrypt are set.
		serve(true, null, null, type("/report/c", 10, 0, false));
		reporter().report(new ReportBean("app", 4, "a", "{\"text\":\"数据\"}"));
		next();
		RecordedRequest post = next();
		assertEquals("application/json", post.getHeader("Content-Type"));
		assertEquals("[{\"text\":\"数据\"}]", post.getBody().readUtf8());
		waitFor(() -> mDatabase.getCount("app", 4) == 0);
	}

	@Test
	public void failedUploadKeepsRecords() throws Exception {
		// Debug uploads go to /fail/d, which gets a 404, and fileSize 1 sends the single record at
		// once.
		serve(false, null, type("/fail/d", 1, 3600, true), null);
		reporter().report(bean(1, "a"));
		next();
		assertEquals("/fail/d", next().getPath());
		// A fixed sleep, since the check is that the row is still there after the failed post.
		Thread.sleep(500);
		assertEquals(1, mDatabase.getCount("app", 1));
	}

	@Test
	public void updateStrategyFetchesItAgainOnNextReport() throws Exception {
		serve(false, type("/report/e", 10, 3600, true), null, null);
		Reporter reporter = reporter();
		assertNotNull(reporter.getStrategy());
		next();
		// The next report after updateStrategy makes a second strategy GET.
		reporter.updateStrategy();
		reporter.report(bean(0, "a"));
		assertTrue(next().getPath().startsWith("/strategy?"));
	}

	@Test
	public void crashRecordsArePostedByReportServiceAtNextStart() throws Exception {
		serve(true, type("/report/e", 10, 3600, true), null, null);
		reporter().report(bean(3, "a"));
		waitFor(() -> mDatabase.getCount(3) == 1);
		// Storing a type 3 record makes no request at all.
		assertEquals(0, mServer.getRequestCount());

		// A new manager imitates the next app start, which starts ReportService; Robolectric only
		// records that intent, so the test runs onHandleIntent itself.
		reset(ReportManager.class);
		reporter();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ReportService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(ReportService.class, intent).create().get().onHandleIntent(intent);
		// Skips the service's strategy fetch, which comes before the post.
		next();
		RecordedRequest post = next();
		assertEquals("/report/e", post.getPath());
		assertEquals(1, unzipAes(post).length());
		// The one crash record is deleted once the post succeeds.
		assertEquals(0, mDatabase.getCount(3));
	}
}
