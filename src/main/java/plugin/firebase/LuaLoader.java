package plugin.firebase;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface of the Firebase plugin: init, and the functions that Analytics,
 * Config, DynamicLinks and AlarmReceiver hand out.
 * <p/>
 * Only one instance of this class will be created by Corona for the lifetime of the application.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	public LuaLoader() {
		// Listens for runtime events, so that a link is read on resume and the fetch listener is
		// released on exit.
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 *
	 * @return 1, the library that require() returns.
	 */
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),
				Analytics.INSTANCE.getInstance(1),
				Analytics.INSTANCE.getInstance(2),
				Analytics.INSTANCE.getInstance(3),
				Config.INSTANCE.getInstance(1),
				Config.INSTANCE.getInstance(2),
				Config.INSTANCE.getInstance(3),
				Config.INSTANCE.getInstance(4),
				Config.INSTANCE.getInstance(5),
				DynamicLinks.INSTANCE.getInstance(1),
				DynamicLinks.INSTANCE.getInstance(2),
				AlarmReceiver.getInstance().getNamedClass()
		};

		// Argument 1 of require() is the module name.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}

	/**
	 * Lua argument 1 is the listener for links that open the app. Sets up analytics (replaying
	 * the events logged before), remote config, the links listener and the notification channel,
	 * then reads a link that opened the app.
	 */
	public int init(LuaState L) {
		Analytics.INSTANCE.init();
		Config.INSTANCE.init(L);
		DynamicLinks.INSTANCE.init(L);
		AlarmReceiver.createNotificationChannel();
		DynamicLinks.INSTANCE.parseDynamicLink();
		return 0;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	/** A link clicked while the game was away is read on resume. */
	@Override
	public void onResumed(CoronaRuntime runtime) {
		DynamicLinks.INSTANCE.parseDynamicLink();
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		Config.INSTANCE.onExit(runtime);
	}

	private class InitWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState L) {
			return init(L);
		}

		@Override
		public String getName() {
			return "init";
		}
	}
}
