/*
 * Forwards analytics events to Firebase Analytics from both Java callers and Lua. logEvent(String,
 * Bundle) pushes an event onto a stack when init has not yet obtained the FirebaseAnalytics
 * instance, and init replays those events. Lua reaches logEvent, setUserProperty and
 * setCurrentScreen through NamedJavaFunction wrappers that getInstance hands out by number. The
 * Lua entry points call mFirebaseAnalytics directly, so init has to run before Lua uses them.
 */
package plugin.firebase;

import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** To add analysis for firebase  */
public class Analytics {

    /**
     * Holds events that wait for init. Because this is a stack, they are replayed newest first:
     * events A then B queued before init are sent as B, then A.
     */
    private Stack<CustomLog> list = new Stack<>();
    public static final Analytics INSTANCE = new Analytics();
    private FirebaseAnalytics mFirebaseAnalytics;

    private Analytics() {}

    public void init() {
        /** Obtain the FirebaseAnalytics  */
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(CoronaEnvironment.getCoronaActivity().getBaseContext());
        FirebasePerformance firebasePerformance = FirebasePerformance.getInstance();
        Trace trace1 = firebasePerformance.newTrace("BingoDice");
        trace1.start();
        if(!list.isEmpty()) {
            Log.d("Analytics", "Inside call!");
            // mFirebaseAnalytics is set by now, so each replayed logEvent call sends the event
            // instead of queuing it again.
            while(!list.isEmpty()) {
                CustomLog pair = list.pop();
                logEvent(pair.id, pair.params);
            }
        }
    }

    /**
     * A null params becomes an empty Bundle, so both the Firebase call and a queued entry get a
     * non-null bundle.
     */
    public void logEvent(String id, Bundle params) {
        if(params == null) {
            params = new Bundle();
        }
        // Until init has run, events are queued instead of sent.
        if(mFirebaseAnalytics != null) {
            Log.d("Analytics", "This is on call notification analytics");
            mFirebaseAnalytics.logEvent(id, params);
        }
        else {
            Log.d("Analytics", "This is on call notification analytics push");
            list.push(new CustomLog(id, params));
        }
    }

    public NamedJavaFunction getInstance(int instanceId) {
        // 1 gives setCurrentScreen, 2 gives setUserProperty, and 3 or any other number gives
        // logEvent.
        switch (instanceId) {
        case 1:
            return new SetCurrentScreenWrapper();
        case 2:
            return new SetUserPropertyWrapper();
        case 3: 
        default:
            return new LogEventWrapper();
        }
    }

    /**
     * Lua arguments are the event name and an optional JSON object string. Each member of that
     * object becomes a string param of the event.
     */
    public int logEvent (LuaState L) {
        String eventName = L.checkString(1);
        Bundle bundle = new Bundle();
        // Without a JSON argument the event is logged with no params.
        if(L.isString(2)) {
            String text = L.checkString(2);
            Log.d("tester:", "Tester this log called from Firebase(2) " + text);
            try {
                // Malformed JSON makes this constructor throw. The exception is caught below, and
                // the event is still logged with an empty bundle.
                JSONObject jobj = new JSONObject(text);
                JSONArray keys = jobj.names();
                // An empty object has no names, so the bundle stays empty.
                for(int i = 0; keys != null && i < keys.length(); i ++) {
                    final String key = keys.getString(i);
                    // getString coerces non-string values, so the JSON {"level":3} gives the param
                    // level with the value "3".
                    bundle.putString(key, jobj.getString(key));
                    Log.d("tester:", "Tester this log called from Firebase LOOP 1 " + key);
                    Log.d("tester:", "Tester this log called from Firebase LOOP 2 " + jobj.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("tester:", "Tester this log called from Firebase(11) " + bundle);
            Log.d("tester:", "Tester this log called from Firebase(12) " + bundle.toString());
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
        return 0;
    }

    /**
     * Lua arguments are the property name and its value, both as strings.
     */
    public int setUserProperty (LuaState L) {
        String name = L.checkString(1);
        String value = L.checkString(2);
        mFirebaseAnalytics.setUserProperty(name, value);
        return 0;
    }

    /** Lua arguments are the screen's name and class, recorded as a screen_view event. */
    public int setCurrentScreen (LuaState L) {
        String name = L.checkString(1);
        String value = L.checkString(2);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", name);
        bundle.putString("screen_class", value);
        mFirebaseAnalytics.logEvent("screen_view", bundle);
        return 0;
    }
    /**
     * Each wrapper exposes one method to Lua under the name that getName returns, and calls it on
     * the enclosing instance.
     */
    private class LogEventWrapper implements NamedJavaFunction {
        
        @Override
        public int invoke (LuaState L) {
            return logEvent(L);
        }

        @Override
        public String getName() {
            return "logEvent";
        }
    }

    private class SetUserPropertyWrapper implements NamedJavaFunction {
        
        @Override
        public int invoke (LuaState L) {
            return setUserProperty(L);
        }

        @Override
        public String getName() {
            return "setUserProperty";
        }
    }

    private class SetCurrentScreenWrapper implements NamedJavaFunction {
        
        @Override
        public int invoke (LuaState L) {
            return setCurrentScreen(L);
        }

        @Override
        public String getName() {
            return "setCurrentScreen";
        }
    }

    /**
     * One pending event: its name and its params bundle, kept until init sends it.
     */
    private class CustomLog {
        public String id;
        public Bundle params;

        CustomLog(String id, Bundle params) {
            this.id = id;
            this.params = params;
        }
    }
}
