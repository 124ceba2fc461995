/*
 * Exposes Firebase Remote Config to Lua: fetching and activating values, then reading them as
 * double, long, boolean or string. init must run first, because it obtains the
 * FirebaseRemoteConfig instance that every other method uses. fetchConfig stores an optional Lua
 * listener and reports the outcome later through dispatchEvent. dispatchEvent delivers an
 * "OnFetch" event on the Corona runtime. getInstance maps numbers to NamedJavaFunction wrappers,
 * and onExit releases the stored listener.
 */
package plugin.firebase;

import android.util.Log;

import androidx.annotation.NonNull;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class Config {

    public static final Config INSTANCE = new Config();
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static final String EVENT_NAME = "OnFetch";
    /**
     * Lua registry reference to the listener that receives fetch results. It is REFNIL while no
     * listener is stored.
     */
    private int fListener;

    private Config() {}

    public void init(LuaState L) {
        // Starts with no listener. A listener is stored only when fetchConfig receives one.
        fListener = CoronaLua.REFNIL;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        Log.d("FIREBASE", "THIS IS FIRABASE INIT CALLED");

    }

    /**
     * Fetch callbacks run on the main thread, so the event is built in a task that the Corona
     * runtime runs where its Lua state may be used.
     */
    public void dispatchEvent(final String message) {
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        CoronaRuntimeTask r = new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                final LuaState L = runtime.getLuaState();
                CoronaLua.newEvent(L, EVENT_NAME);

                // The event carries one field, message, set to "SUCCESS" or "FAILURE".
                L.pushString(message);
                L.setField(-2, "message");
                try {
                    CoronaLua.dispatchEvent(L, fListener, 0);
                } catch (Exception e) {

                }
            }
        };
        
        coronaActivity.getRuntimeTaskDispatcher().send( r );
    }

    public int fetchConfig(LuaState L) {
        // A listener at argument 1 replaces the stored one, and the old reference is deleted
        // first. Without one, the earlier listener stays in place.
        if (CoronaLua.isListener(L, 1, EVENT_NAME)) {
            CoronaLua.deleteRef(L, fListener);
            fListener = CoronaLua.newRef(L, 1);
        }

        Log.d("FIREBASE", "THIS IS FIRABASE CALLED");

        // fetch takes its minimum fetch interval in seconds: 15 * 60 = 900. Within 15 minutes of a
        // previous successful fetch, cached values are used instead of a network request.
        long cacheExpiration = 15 * 60; // 15 minutes
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d("FIREBASE", "THIS IS FIRABASE SUCCESS");
                    // Fetched values reach the getters only after activate. SUCCESS is sent when
                    // activation completes, whatever its Boolean result.
                    mFirebaseRemoteConfig.activate().
                        addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> task) {
                                dispatchEvent("SUCCESS");
                            }
                        });
                } else {
                    // FAILURE is sent without activating, so the getters keep returning the values
                    // that were active before.
                    dispatchEvent("FAILURE");
                    Log.d("FIREBASE", "THIS IS FIRABASE FAILURE");
                }
            }
        });
        return 0;
    }

    public int getConfigDouble (LuaState L) {
        String key = L.checkString(1);
        // The getters read the active values. A key found neither in the fetched values nor in the
        // defaults yields the library's default, such as 0 or an empty string.
        L.pushNumber(mFirebaseRemoteConfig.getDouble(key));
        return 1;
    }

    public int getConfigLong (LuaState L) {
        String key = L.checkString(1);
        // The long becomes a Lua number, a double, so it stays exact only up to 2^53.
        L.pushNumber(mFirebaseRemoteConfig.getLong(key));
        return 1;
    }

    public int getConfigBoolean (LuaState L) {
        String key = L.checkString(1);
        L.pushBoolean(mFirebaseRemoteConfig.getBoolean(key));
        return 1;
    }

    public int getConfigString (LuaState L) {
        String key = L.checkString(1);
        Log.d("TESTER", "THIS IS FIRABASE KEY IS THERE ");
        L.pushString(mFirebaseRemoteConfig.getString(key));
        return 1;
    }

    /**
     * 1 gives fetchConfig, 2 gives double, 3 gives long, 4 gives boolean, and 5 or any other
     * number gives string.
     */
    public NamedJavaFunction getInstance(int instanceId) {
        switch (instanceId) {
        case 1:
            return new FetchConfigWrapper();
        case 2:
            return new GetConfigDoubleWrapper();
        case 3:
            return new GetConfigLongWrapper();
        case 4:
            return new GetConfigBooleanWrapper();
        case 5: 
        default: 
            return new GetConfigStringWrapper();
        }
    }

    /**
     * Frees the registry slot when the runtime exits. Resetting to REFNIL means a later
     * fetchConfig starts with no listener.
     */
    public void onExit(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        final LuaState L = runtime.getLuaState();
        CoronaLua.deleteRef(L, fListener);
        fListener = CoronaLua.REFNIL;
    }

    /**
     * Each wrapper exposes one getter or fetchConfig to Lua under the name that getName returns,
     * and calls it on the enclosing instance.
     */
    private class FetchConfigWrapper implements NamedJavaFunction {
        
        @Override
        public int invoke (LuaState L) {
            return fetchConfig(L);
        }

        @Override
        public String getName() {
            return "fetchConfig";
        }
    }

    private class GetConfigDoubleWrapper implements NamedJavaFunction {
        
        @Override
        public int invoke (LuaState L) {
            return getConfigDouble(L);
        }

        @Override
        public String getName() {
            return "getConfigDouble";
        }
    }

    private class GetConfigLongWrapper implements NamedJavaFunction {
        
        @Override
        public int invoke (LuaState L) {
            return getConfigLong(L);
        }

        @Override
        public String getName() {
            return "getConfigLong";
        }
    }

    private class GetConfigBooleanWrapper implements NamedJavaFunction {
        
        @Override
        public int invoke (LuaState L) {
            return getConfigBoolean(L);
        }

        @Override
        public String getName() {
            return "getConfigBoolean";
        }
    }

    private class GetConfigStringWrapper implements NamedJavaFunction {
        
        @Override
        public int invoke (LuaState L) {
            return getConfigString(L);
        }

        @Override
        public String getName() {
            return "getConfigString";
        }
    }
}
