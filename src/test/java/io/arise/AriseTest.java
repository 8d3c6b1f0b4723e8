/*
 * Runs the library under Robolectric against an in-process stub server that serves one app with
 * two experiments, one active and one inactive. Before each test, reflection clears static fields
 * in ABTest, Arise, Device and MySQLiteHelper, while SERVER and its counters carry over from test
 * to test. Each test starts the library, waits for experiment.json, and then asks for variations
 * through a listener or records events. It then polls the server's counters, the eventlog row
 * count or Robolectric's captured log until they match or ten seconds pass.
 */
package io.arise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;

import io.arise.stub.StubServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AriseTest {
	private static final String APP = "demo";
	// Started once; RestClient reads the base URL when it loads.
	private static final StubServer SERVER = startServer();

	private Application app;

	private static StubServer startServer() {
		try {
			StubServer server = new StubServer(0);
			// "header" has a single variation, so every device is given "red".
			server.addExperiment(APP, "header", true, "red");
			// An inactive experiment is left out of the device data and its events get status 403.
			server.addExperiment(APP, "old", false, "grey");
			System.setProperty("arise.baseUrl", server.getBaseUrl());
			return server;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each test starts as a new process of a new app would, with the same server. */
	@Before
	public void newProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setStatic(ABTest.class, "hasSentVariationToListener", false);
		setStatic(Arise.class, "eventLog", null);
		setStatic(Device.class, "uuid", null);
		// With instance cleared, getInstance builds a new helper on this test's application
		// context.
		setStatic(MySQLiteHelper.class, "instance", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is ten seconds; the condition is checked every 20 ms, and the assertion
		// fails the test once the deadline passes.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private SharedPreferences preferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		return app.getSharedPreferences("io.arise.PREFERENCE_FILE_KEY", 0);
	}

	private File experimentFile() {
		return new File(app.getFilesDir(), "experiment.json");
	}

	private long storedEvents() {
		// Zero rows means no recorded event is still waiting in the log.
		return DatabaseUtils.queryNumEntries(MySQLiteHelper.getInstance(app).getReadableDatabase(), "eventlog");
	}

	private static boolean logged(String tag, String text) {
		// ShadowLog keeps android.util.Log calls, and a message matches if it contains the text.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
	}

	/** Starts the library and waits until it has stored the device's experiment data. */
	private void start() throws Exception {
		Arise.initialize(app, "key", APP);
		// initialize returns before the device data arrives, so the file is the sign that the
		// download has finished.
		waitFor(() -> experimentFile().exists());
	}

	private String variation(String tag, String defaultValue) throws InterruptedException {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// The listener runs on a background thread, and the queue hands its value back; if it
		// never comes, poll gives null after ten seconds and the caller's assertion fails.
		ABTest.getVariationWithListener(tag, defaultValue, received::add);
		return received.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void initializeRegistersOnFirstStartAndOnlyDownloadsLater() throws Exception {
		start();
		String uuid = preferences().getString("UUID", "");
		assertEquals(1, SERVER.getRegistrations(APP, uuid));
		assertTrue(preferences().getBoolean("REGISTERED", false));
		// "old" is absent because inactive experiments are left out.
		assertEquals("{\"header\":\"red\"}", new String(Files.readAllBytes(experimentFile().toPath()), "utf8"));

		// Deleting the file lets start wait for a new download; the registration count must stay
		// at 1.
		assertTrue(experimentFile().delete());
		start();
		assertEquals(1, SERVER.getRegistrations(APP, uuid));
	}

	@Test(expected = NullPointerException.class)
	public void initializeWithoutContextThrows() {
		Arise.initialize(null, "key", APP);
	}

	@Test
	public void listenerGetsTheStoredVariationOrTheDefault() throws Exception {
		start();
		assertEquals("red", variation("header", "blue"));
		assertEquals("plain", variation("footer", "plain"));
		// Rewriting the file shows the value is read from it at the time of the call, and a number
		// comes back as its string form.
		Files.write(experimentFile().toPath(), "{\"header\":2}".getBytes("utf8"));
		assertEquals("2", variation("header", "blue"));
	}

	@Test
	public void recordedEventsReachTheServerAndLeaveTheLog() throws Exception {
		start();
		// A variation has to be asked for first, or events are ignored, as the last test shows.
		variation("header", "blue");
		ABTest.recordView("header");
		waitFor(() -> SERVER.getCount(APP, "header", "view") == 1 && storedEvents() == 0);
		ABTest.recordConversion("header");
		waitFor(() -> SERVER.getCount(APP, "header", "conversion") == 1 && storedEvents() == 0);
	}

	@Test
	public void refusedEventsAreDroppedAndFailedOnesKept() throws Exception {
		start();
		variation("header", "blue");
		// The server answers 403 for the inactive tag, and the event is dropped.
		ABTest.recordView("old");
		waitFor(() -> logged("EVENTLOG", "not active") && storedEvents() == 0);
		// An unknown tag gets 404, so the event stays in the log for a retry.
		ABTest.recordConversion("unknown");
		waitFor(() -> logged("EVENTLOG", "Will retry later"));
		assertEquals(1, storedEvents());
	}

	@Test
	public void eventsBeforeAnyVariationAreIgnored() throws Exception {
		start();
		// Only a default was given, so the later view of "header" is logged as ignored and nothing
		// is stored.
		assertEquals("plain", variation("footer", "plain"));
		ABTest.recordView("header");
		waitFor(() -> logged("ABTEST", "Ignore the view"));
		assertEquals(0, storedEvents());
	}
}
