package plugin.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.facebook.appevents.AppEventsLogger;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Implements the Lua interface for a Corona Facebook.
 * <p/>
 * Only one instance of this class will be created by Corona for the lifetime of the application.
 * This instance will be re-used for any new Corona activities that are created while the
 * application is running.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	@SuppressWarnings("unused")
	private Context appContext = null;

	private static final String EVENT_NAME = "pluginlibraryevent";
	/**
	 * These static fields are filled by getData and read by dispatchEvent. They keep their values
	 * between calls until getData overwrites them.
	 */
	private static String firstName = null;
	private static String lastName = null;
	private static String email = null;
	private static String id = null;
	private static String errorMsg = null;
	private static String facebookToken =null;
	private int fListener = CoronaLua.REFNIL;
	private static AppEventsLogger logger;


	/**
	 * Creates a new instance of the class
	 */
	public LuaLoader() {

		// Add this Object as a listener to Corona Runtime activity
		CoronaEnvironment.addRuntimeListener( this );

		// Set the Application Context
		appContext = CoronaEnvironment.getApplicationContext();
	}

	/**
	 * Stores the login result for the next dispatchEvent. A null bundle records an error instead.
	 * The token is read from the key "facbookToken", spelled exactly that way.
	 */
	public static void getData(Bundle data, String message)
	{
		Log.d("Lua Loader", "getting values from Facebook" + data);
		Log.d("Message ", "" + message);
		if (data != null) {

			// A successful login clears the error of an earlier failed one.
			errorMsg = null;

			//get values from the bundle object data
			email = data.getString("email");
			Log.d("MY EMAIL", "" + email);
			facebookToken = data.getString("facbookToken");
			// Only whether a token arrived is logged, which keeps the token itself out of logcat.
			Log.d("MY facebookToken", facebookToken != null ? "received" : "null");

			id = data.getString("idFacebook");
			Log.d("MY ID", "" + id);

			firstName = data.getString("first_name");
			lastName = data.getString("last_name");

		} else {

			errorMsg = "error";

		}
	}
	/**
	 * Called when this library is being loaded via the Lua require() function.
	 * @param L Reference to the Lua state
	 * @return Returns the number of Lua values to be returned by the require() function.
	 */
	@Override
	public int invoke(LuaState L) {

		// Register this library into Lua
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new InitWrapper(),
				new ShowWrapper(),
				new ShowDataWrapper(),
				new SetLogWrapper(),
		};

		// Argument 1 of require() is the module name, so the library is registered under whatever
		// name Lua required.
		String libName = L.toString( 1 );
		L.register( libName, luaFunctions );

		// Returning 1 indicates that the Lua require() function will return the above Lua library
		return 1;
	}

	/**
	 * Called when the loading process is complete
	 * @param runtime Reference to the CoronaRuntime object
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		Log.d("LUA LOADER", "onLoad");
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		Log.d("LUA LOADER", "onStarted");
	}

	/**
	 * Called when the corona runtime is suspended.
	 * @param runtime Reference to the CoronaRuntime object
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {
		Log.d("LUA LOADER", "onSuspended");
	}

	/**
	 * Invoked when a Corona runtime is being resumed.
	 * @param runtime Reference to the CoronaRuntime object.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {

		Log.d("LUA LOADER", "onResumed");

		// Send the collected data to Lua from a background thread after a short delay
		new Thread() {
			@Override
			public void run() {

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {

				}

				dispatchEvent();

			}
		}.start();
	}

	/**
	 * Called when the Corona runtime is about to terminate
	 * @param runtime Reference to the CoronaRuntime object
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = CoronaLua.REFNIL;
		Log.d("LUA LOADER", "onExiting");
	}

	/**
	 * Fire an event containing the Facebook data with listener.dispatchEvent
	 */
	public void dispatchEvent() {

		// The static fields are read when the task runs on the runtime thread, not when it is
		// queued.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {

				// Get corona runtime
				LuaState L = runtime.getLuaState();

				// Set up the Corona event to send to the Lua listener
				CoronaLua.newEvent( L, EVENT_NAME );

				// A recorded error takes priority, and the event then carries only isError with no
				// profile fields. Null profile fields are left out of the event table.
				if (errorMsg == null) {

					if (firstName != null) {

						L.pushString(firstName);
						L.setField(-2, "firstname");

					}

					if (lastName != null) {

						L.pushString(lastName);
						L.setField(-2, "lastname");

					}

					if (email != null) {

						L.pushString(email);
						L.setField(-2, "email");

					}

					if (id != null) {
						L.pushString(id);
						L.setField(-2, "id");
					}

					if (facebookToken != null) {
						L.pushString(facebookToken);
						L.setField(-2, "facebookToken");
					}

				} else {

					// When error is present

					Log.d("Eroor ","came in else part");
					L.pushString(errorMsg);
					L.setField(-2, "isError");

				}

				try {

					// The event goes to the listener stored by show(), and an exception from
					// dispatch is ignored.
					CoronaLua.dispatchEvent( L, fListener, 0 );
				} catch (Exception ignored)
				{
				}
			}

		});
	}
	/**
	 * Stores the Lua listener and opens the Facebook login activity.
	 * @param L Reference to the Lua state.
	 */

	public int show(final LuaState L){

		// An argument that is not a listener leaves any previously stored listener in place.
		if( CoronaLua.isListener( L, 1, EVENT_NAME ) )
		{
			CoronaLua.deleteRef( L, fListener );
			fListener = CoronaLua.newRef( L, 1 );
		}

		//Get the corona activity
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity == null)
		{
			return 0;
		}

		//Send a event to the UI thread for corona app
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (CoronaEnvironment.getCoronaActivity() == null) {

				} else {

					Log.d("jordan3:","Jordan its callled From new Created Plugin showFunction");


					// MainActivity opens in a new task. SINGLE_TOP reuses an instance already at
					// the top rather than stacking a second one.
					Intent i=  new Intent(CoronaEnvironment.getCoronaActivity(),MainActivity.class)	;  
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					CoronaEnvironment.getCoronaActivity().startActivity(i);  
					Log.d("this is callleddddd", "after facebook call");
				}
			}
		});
		return 0;
	}

	/**
	 * Does no setup and returns no values to Lua.
	 */
	public int init(final LuaState L){
		return 0;
	}

	private class InitWrapper implements NamedJavaFunction 
	{

		@Override
		public int invoke(LuaState L) {
			return init(L);
		}	

		@Override
		public String getName() {
			return "init";
		}

	}

	private class ShowWrapper implements NamedJavaFunction 
	{
		@Override
		public int invoke(LuaState L) {
			return show(L);
		}	

		@Override
		public String getName() {
			return "show";
		}
	}

	private class ShowDataWrapper implements NamedJavaFunction 
	{
		@Override
		public int invoke(LuaState L) {
			return showData();
		}	

		@Override
		public String getName() {
			return "showData";
		}
	}
	public int showData(){

		Log.d("jordan2:","Jordan its callled From new Created Plugin showData");
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if(activity == null)
		{
			return 0;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (CoronaEnvironment.getCoronaActivity() == null) {

				} else {

					// Sends the collected data to the listener again.
					dispatchEvent();
				}
			}
		});
		return 0;
	}


	private class SetLogWrapper implements NamedJavaFunction 
	{
		@Override
		public int invoke(LuaState L) {
			return setLog(L);
		}	

		@Override
		public String getName() {
			return "setLog";
		}
	}


	public int setLog(final LuaState L){

		// The logger is created once from the activity's base context and kept in a static field
		// for later calls.
		if(logger == null)
			logger = AppEventsLogger.newLogger(CoronaEnvironment.getCoronaActivity().getBaseContext());

		// Argument 1 is the event name. An empty name logs nothing.
		String eventName = L.checkString(1);
		if( eventName != null && !eventName.isEmpty() )
		{
			Bundle bundle = new Bundle();

			// Argument 2, when given, is a JSON object string. Each top-level key becomes a bundle
			// entry with its value as a string, so {"level":3} gives level="3".
			if( L.isString(2) )
			{
				String extraData = L.checkString(2);
				Log.d("jordan:","Jordan this log called from facebook(2) "+extraData);

				try
				{
					JSONObject jobj = new JSONObject(extraData);
					JSONArray names = jobj.names();

					// An empty object has no names, so the bundle stays empty.
					for(int i = 0; names != null && i < names.length(); i++)
					{
						// Every value is passed on to the event as a string
						String name = names.getString(i);
						bundle.putString(name, jobj.getString(name));
						Log.d("jordan:","Jordan this log called from facebook LOOP 1 "+name);
						
						Log.d("jordan:","Jordan this log called from facebook LOOP 2 "+jobj.getString(name));
					}

				}
				catch(JSONException ex)
				{
					// On malformed JSON the error is printed, and the event is still logged with
					// any entries added before the failure.
					ex.printStackTrace();
				}
				Log.d("jordan:","Jordan this log called from facebook(11) "+bundle);
				Log.d("jordan:","Jordan this log called from facebook(12) "+bundle.toString());

			}
			logger.logEvent(eventName,bundle);
		}

		return 0;
	}



}
