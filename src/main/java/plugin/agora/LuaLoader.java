package plugin.agora;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for a Corona plugin.
 * <p/>
 * Only one instance of this class will be created by Corona for the lifetime of the application.
 * This instance will be re-used for any new Corona activities that are created while the
 * application is running.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Written only from the UI-thread runnable in showRewardVideo, which resets it to false.
	 */
	boolean videoWatched = false;

	private static final String EVENT_NAME = "plugin2lib";

	/**
	 * Lua registry reference, where REFNIL means none is held. onExiting releases it and sets it
	 * back to REFNIL.
	 */
	private int fListener = CoronaLua.REFNIL;

	/**
	 * Creates new a LuaLoader instance.
	 */
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when this plugin is being loaded via the Lua require() function.
	 * <p>
	 * Note that this method will be called every time a new CoronaActivity has been launched.
	 * This means that you'll need to re-initialize this plugin here.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 *
	 * @param L Reference to the Lua state that the require() function was called from.
	 * @return Returns the number of values that the require() function will return.
	 * <p>
	 * Expected to return 1, the library that the require() function is loading.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new init(),
				new showRewardVideo()
		};

		// Argument 1 of require() is the module name, so the functions are registered under
		// whatever name Lua required.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	/**
	 * Called when this plugin is being used by the Corona runtime.
	 * <p>
	 * Note that this method will be called every time a new CoronaActivity has been launched.
	 * This means that you'll need to re-initialize this plugin here.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 *
	 * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
	 *                Provides a LuaState object that allows the application to extend the Lua API.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Note that this method will not be called the first time a Corona activity has been launched.
		// This is because this listener cannot be added to the CoronaEnvironment until after
		// this plugin has been required-in by Lua, which occurs after the onLoaded() event.
		// However, this method will be called when a 2nd Corona activity has been created.
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {

	}

	/** This method is called when this plugin is being suspended. */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
		Log.d("LUA LOADER", "onSuspended");
	}

	/** This method is called when this plugin is being resumed. */
	@Override
	public void onResumed(CoronaRuntime runtime) {
		Log.d("LUA LOADER", "onResumed");
	}

	/**
	 * This method is called when this plugin is being unloaded.
	 * Warning! This method is not called on the main thread.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
		Log.d("LUA LOADER", "onExiting");
	}

	/**
	 * Sends a "plugin2lib" event to the given listener reference on the runtime thread. A non-null
	 * message goes in field msg. A null one instead sets isError to "err". Any exception,
	 * including one from a missing Corona activity, is printed and swallowed.
	 */
	public void dispatchEvent(final String adsMessage, final int listener)
	{
		try {
			CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
				@Override
				public void executeUsing(CoronaRuntime runtime) {
					// Get corona runtime
					LuaState L = runtime.getLuaState();

					// Set up the Corona event to send to the Lua listener
					CoronaLua.newEvent( L, EVENT_NAME );

					if(adsMessage!=null){
						L.pushString(adsMessage);
						L.setField(-2, "msg");
					}
					else{
						L.pushString("err");
						L.setField(-2, "isError");
					}


					try {
						CoronaLua.dispatchEvent( L, listener, 0 );
					}
					catch(Exception e) {
						System.out.println("Dispatch Event ignored "+e.toString());
					}
				}
			} );
		}
		catch(Exception e)
		{
			System.out.println("Dispatch Event err "+e.toString());
		}
	}

	/** Resets the watched state of the reward video. */
	private class showRewardVideo implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "showRewardVideo";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {
			System.out.println("On reward invoke ------------------------  ");
			// Lua arguments are 1, an optional listener; 2, a required boolean; and 3, a required
			// string. checkBoolean and checkString raise an error if the type is wrong.
			final boolean load = L.checkBoolean(2);


			// Create a reference to this library's fListener
			int listener = CoronaLua.REFNIL;
			// Only a listener accepted for EVENT_NAME gets a registry reference. Otherwise
			// listenerInApp stays REFNIL.
			if(CoronaLua.isListener(L, 1, EVENT_NAME)) {
				listener = CoronaLua.newRef(L, 1);
			}

			// Only the type of argument 3 is checked. Its value is not kept.
			L.checkString(3);
			final int listenerInApp = listener;

			// Use the Corona UI thread to update the video state.
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			// The state change runs later on the UI thread. This method returns before it happens
			// and gives Lua no values.
			coronaActivity.runOnUiThread
			(
					new Runnable() {
						@Override
						public void run() {
							try {
								// Passing true leaves videoWatched as it is. Only false resets it.
								if (load == false) {
									videoWatched = false;
								}
							} catch (Error e) {
								dispatchEvent("errTryCatchAd2",listenerInApp);
							}
						}
					}
			);
			return 0;
		}
	}

	/**
	 * Simple Java function that returns a value back to Lua.
	 */
	private class init implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 *
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			return "init";
		}

		/**
		 * This method is called when the Lua function is called.
		 * <p>
		 * Warning! This method is not called on the main UI thread.
		 *
		 * @param L Reference to the Lua state.
		 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
		 * @return Returns the number of values to be returned by the Lua function.
		 */
		@Override
		public int invoke(LuaState L) {

			// Always returns true, and no setup is done.
			L.pushBoolean(true);

			// Return 1 indicating that we are returning 1 value back to Lua.
			return 1;
		}
	}
}
