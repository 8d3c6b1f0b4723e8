package io.arise;

/**
 * The VariationListener interface is implemented by the application to
 * receive the value of an experiment (see ABTest.getVariationWithListener)
 */
public interface VariationListener {

	/**
	 * Called, from a background thread, with the experiment value for the tag
	 * or the default value if there is none
	 * 
	 * @param value
	 *            the variation to show
	 */
	void onVariationAvailable(String value);
}
