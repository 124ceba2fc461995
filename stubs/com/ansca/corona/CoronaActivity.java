/*
 * Stand-in for the Corona runtime's CoronaActivity (an engine that no registry serves): the game's
 * activity. It makes the runtime, tells the runtime listeners of its life and runs the Lua script
 * named by the setting "lua" (examples/main.lua by default).
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
	private CoronaRuntime runtime;
	private CoronaRuntimeTaskDispatcher runtimeTaskDispatcher;
	private boolean suspended = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.setCoronaActivity(this);
		runtime = new CoronaRuntime();
		runtimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onLoaded(runtime);
		}
		runtime.run(System.getProperty("lua", "examples/main.lua"));
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onStarted(runtime);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onSuspended(runtime);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (suspended) {
			suspended = false;
			for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
				listener.onResumed(runtime);
			}
		}
	}

	@Override
	protected void onDestroy() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners) {
			listener.onExiting(runtime);
		}
		if (CoronaEnvironment.getCoronaActivity() == this) {
			CoronaEnvironment.setCoronaActivity(null);
		}
		super.onDestroy();
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return runtimeTaskDispatcher;
	}
}
