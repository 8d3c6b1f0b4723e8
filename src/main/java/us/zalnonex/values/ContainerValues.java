/*
 * Reads named string, long, double and boolean settings from a container obtained through a
 * future, falling back to a caller-supplied backup whenever the container returns an empty or
 * zero-like result.
 */
package us.zalnonex.values;

import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;

public class ContainerValues {

	private ContainerOpener.ContainerFuture containerFuture;

	public ContainerValues(ContainerOpener.ContainerFuture containerFuture) {
		this.containerFuture = containerFuture;
	}

	Container container() {
		return containerFuture.get();
	}

	public String get(String name, String backup) {
		String value = container().getString(name);
		return value.length() != 0 ? value : backup;
	}

	public long get(String name, long backup) {
		long value = container().getLong(name);
		return value != 0 ? value : backup;
	}

	public double get(String name, double backup) {
		double value = container().getDouble(name);
		return value != 0 ? value : backup;
	}

	public boolean get(String name, boolean backup) {
		boolean value = container().getBoolean(name);
		// A stored false cannot be told apart from an unset value, so a backup of true always
		// wins.
		return value ? value : backup;
	}

}
