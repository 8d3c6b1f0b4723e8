package io.arise.example;

import io.arise.Arise;
import io.arise.stub.StubServer;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part for ExampleActivity: starts the stand-in server with
 * one experiment, starts the Activity twice, as an app's first and next start,
 * clicks its button and prints what the Activity got and what the server
 * counted. Run it with: mvn -B -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void run() throws Exception {
		StubServer server = new StubServer(0);
		server.addExperiment("example", ExampleActivity.EXPERIMENT, true, "green", "blue");
		System.setProperty("arise.baseUrl", server.getBaseUrl());

		ExampleActivity first = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		File data = new File(first.getFilesDir(), "experiment.json");
		waitFor(() -> first.variation != null && data.exists());

		ExampleActivity next = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitFor(() -> server.getCount("example", ExampleActivity.EXPERIMENT, "view") > 0);
		next.buy.performClick();
		waitFor(() -> server.getCount("example", ExampleActivity.EXPERIMENT, "conversion") > 0);

		System.out.println("First start, button color: " + first.variation);
		System.out.println("Next start, button color: " + next.variation);
		System.out.println("Greeting through Values: " + next.greeting);
		System.out.println("Library version: " + Arise.getVersion());
		System.out.println("Server counted views: " + server.getCount("example", ExampleActivity.EXPERIMENT, "view")
				+ ", conversions: " + server.getCount("example", ExampleActivity.EXPERIMENT, "conversion"));
		server.stop();
	}
}
