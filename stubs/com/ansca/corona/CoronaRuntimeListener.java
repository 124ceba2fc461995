/*
 * Stand-in for the Corona runtime's CoronaRuntimeListener (an engine that no registry serves):
 * told of a runtime's life.
 */
package com.ansca.corona;

public interface CoronaRuntimeListener {
	/** The runtime and its Lua state are made; main.lua has not run yet. */
	void onLoaded(CoronaRuntime runtime);

	/** main.lua has run. */
	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	/** The runtime goes on after a suspension. */
	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
