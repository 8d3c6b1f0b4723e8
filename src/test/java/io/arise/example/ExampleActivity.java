package io.arise.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.google.tagmanager.Container;

import io.arise.ABTest;
import io.arise.Arise;
import io.arise.VariationListener;

import java.util.Collections;

import org.json.JSONObject;

import us.zalnonex.values.ContainerValues;
import us.zalnonex.values.Values;

/**
 * An app's screen as an app would write it: it starts the library, shows the
 * variation of its experiment, records a view when the variation arrives and
 * a conversion when the user clicks the button, and reads a value through
 * Values.
 */
public class ExampleActivity extends Activity {
	private static final String TAG = "EXAMPLE";
	static final String EXPERIMENT = "button_color";

	volatile String variation;
	String greeting;
	Button buy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Arise.initialize(this, "example-key", "example");
		Log.i(TAG, "Library version " + Arise.getVersion());

		ABTest.getVariationWithListener(EXPERIMENT, "grey", new VariationListener() {
			@Override
			public void onVariationAvailable(String value) {
				Log.i(TAG, "Button color " + value);
				variation = value;
				ABTest.recordView(EXPERIMENT);
			}
		});

		buy = new Button(this);
		buy.setText("Buy");
		buy.setOnClickListener(view -> ABTest.recordConversion(EXPERIMENT));
		setContentView(buy);

		// An app opens its tag-manager container; the stand-in one holds its values already.
		final Container container = new Container(new JSONObject(Collections.singletonMap("greeting", "Hello")));
		Values.values = new ContainerValues(() -> container);
		greeting = Values.get("greeting", "Hi");
		Log.i(TAG, "Greeting " + greeting);
	}
}
