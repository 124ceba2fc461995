/*
 * Stand-in for the Corona runtime's CoronaRuntimeTask (an engine that no registry serves): work
 * that runs on the runtime's thread.
 */
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
