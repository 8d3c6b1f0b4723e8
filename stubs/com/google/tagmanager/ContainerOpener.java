/*
 * Stand-in for the tag-manager SDK's ContainerOpener, which no registry here serves. Its
 * ContainerFuture hands out a container that is already open.
 */
package com.google.tagmanager;

public class ContainerOpener {

	public interface ContainerFuture {
		Container get();
	}
}
