/*
 * Creates and reads Firebase Dynamic Links and reports the results to Lua as "DynamicLinks"
 * events. createDynamicLink asks Firebase for a short link that carries a uid and sends it to
 * fListener. fetchDynamicLink reads the link from the activity's intent, signs in anonymously when
 * no user is signed in, and sends the link's uid to fetchListener. parseDynamicLink reads the same
 * intent and sends its type and extra parameters to runtimeListener, which init registers.
 * Firebase callbacks run on the main thread, so each event is built inside a CoronaRuntimeTask,
 * where the Lua state may be used.
 */
package plugin.firebase;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

public class DynamicLinks {

    /**
     * Click timestamp of the last link that parseDynamicLink delivered. Reading the same intent
     * again gives the same timestamp, so that link is not delivered twice.
     */
    public long prevTime = 0;
    /**
     * Registry reference to the listener that receives createDynamicLink results.
     */
    public int fListener = CoronaLua.REFNIL;
    /**
     * Registry reference to the listener that receives fetchDynamicLink results.
     */
    public int fetchListener = CoronaLua.REFNIL;
    /**
     * Listener for parseDynamicLink events. Only init sets it.
     */
    public int runtimeListener;
    private static String EVENT_NAME = "DynamicLinks";
    private FirebaseAuth mAuth;
    public static DynamicLinks INSTANCE = new DynamicLinks();

    private void DynamicLinks() {
        mAuth = FirebaseAuth.getInstance();
    }

    public void init(LuaState L) {
        // The value is stored only when argument 1 is a listener for the "DynamicLinks" event.
        if(CoronaLua.isListener( L, 1, EVENT_NAME) ) {
            runtimeListener = CoronaLua.newRef( L, 1 );
        }
    }

    /**
     * Posts a task that builds an event with one field, for example "link" holding the short URL,
     * and sends it to fListener. Only createDynamicLink calls it.
     */
    public void dispatchEvent(final String message, final String field) {
        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                final LuaState L = runtime.getLuaState();
                CoronaLua.newEvent(L, EVENT_NAME);
                L.pushString(message);
                L.setField(-2, field);
                try {
                    CoronaLua.dispatchEvent(L, fListener, 0);
                } catch (Exception e) {
                    
                }
            }
        });
    }

    /**
     * Sends the event table on top of luaState at once, so it is called from the runtime task
     * that built the event.
     */
    public void dispatchRuntimeEvent(final LuaState luaState) {
        try {
            CoronaLua.dispatchEvent(luaState, runtimeListener, 0);
        } catch (Exception e) {
            
        }
    }

    /**
     * Counterpart of dispatchRuntimeEvent for fetchListener. It too must run inside a runtime
     * task, with the event table on top of the stack.
     */
    public void dispatchEvent(final LuaState luaState) {
        // An exception thrown while dispatching is caught here, so it does not escape into the
        // runtime task.
        try {
            CoronaLua.dispatchEvent(luaState, fetchListener, 0);
        } catch (Exception e) {
            
        }
    }

    /**
     * Does nothing unless a FirebaseApp has been initialized, because
     * FirebaseDynamicLinks.getInstance needs the default app.
     */
    public void parseDynamicLink() {
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        
        try {
            if(!FirebaseApp.getApps(coronaActivity.getBaseContext()).isEmpty()) {
                FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(coronaActivity.getIntent())
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData data) {
                            System.out.println("This is time : ");
                            System.out.println(prevTime);
                            // Data without a link has nothing to deliver.
                            if (data != null && data.getLink() != null) {
                                System.out.println("WHAT IS hell is this man");
                                // Example: the first call with click timestamp T sets prevTime to
                                // T and sends the event. A second call with the same T sends
                                // nothing, and a new click brings a new timestamp.
                                if(prevTime != data.getClickTimestamp()) {
                                    System.out.println(data.getClickTimestamp());
                                    prevTime = data.getClickTimestamp();
                                    System.out.println("WHAT IS THIS : " + data.toString());
                                    final Uri deepLink = data.getLink();
                                    System.out.println("WHAT IS THIS : " + deepLink.toString());

                                    // The success callback runs on the main thread, so the event
                                    // is built in a task on the Corona runtime.
                                    CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
                                        @Override
                                        public void executeUsing(CoronaRuntime runtime) {
                                            final LuaState L = runtime.getLuaState();
                                            CoronaLua.newEvent(L, EVENT_NAME);
                                            System.out.println("=======================");
                                            try {
                                                System.out.println("==========message1=============");
                                                // A link ending in ?type=invite&extra=42 yields
                                                // event.type "invite" and event.extra "42".
                                                String type = deepLink.getQueryParameter("type");
                                                System.out.println("==========message2=============");
                                                System.out.println(type);
                                                L.pushString(type);
                                                L.setField(-2, "type");
                                                String extra = deepLink.getQueryParameter("extra");
                                                System.out.println(extra);
                                                L.pushString(extra);
                                                L.setField(-2, "extra");
                                                // Sent to runtimeListener, not to the fetch or
                                                // create listeners.
                                                dispatchRuntimeEvent(L);
                                            } catch (Exception e) {
                                                System.out.println("==========exception=============");
                                                System.out.println(e.toString());
                                                
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            System.out.println("WHAT IS THIS");
                        }
                    });
            }
        } catch (Exception e) {
            
        }
    }

    /**
     * An optional listener at argument 1 replaces fetchListener, and the old reference is deleted
     * first. mAuth is set here because the callbacks below use it.
     */
    public int fetchDynamicLink(LuaState L) {
        mAuth = FirebaseAuth.getInstance();
        if(CoronaLua.isListener( L, 1, EVENT_NAME) ) {
            CoronaLua.deleteRef( L, fetchListener );
            fetchListener = CoronaLua.newRef( L, 1 );
        }

        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

        // An error event is sent both on failure and when data is present. A successful read whose
        // data is null sends no event at all.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(coronaActivity.getIntent())
                .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        System.out.println("WHAT IS hell is this man");
                        if (data != null) {
                            System.out.println("WHAT IS THIS : " + data.toString());
                            final Uri deepLink = data.getLink();
                            // The signed-in user is read in the callback, before the runtime task
                            // runs, and the task then uses that snapshot.
                            final FirebaseUser currentUser = mAuth.getCurrentUser();
                            System.out.println("WHAT IS THIS : " + deepLink);

                            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
                                @Override
                                public void executeUsing(CoronaRuntime runtime) {
                                    final LuaState L = runtime.getLuaState();
                                    System.out.println(currentUser);
                                    System.out.println("=======================");
                                    // Only when no user is signed in does this sign in anonymously
                                    // and deliver the link's uid as "message". An existing user,
                                    // or data with no link, gets error=true instead.
                                    if (currentUser == null && deepLink != null)
                                    {
                                        System.out.println("==========aaaaaaaaaaaaaaaaa=============");
                                        // Sign-in completes on the main thread, so the event is
                                        // built and sent in a runtime task then.
                                        mAuth.signInAnonymously()
                                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull final Task<AuthResult> task) {
                                                CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
                                                    @Override
                                                    public void executeUsing(CoronaRuntime runtime) {
                                                        // The event is pushed onto L, the Lua state captured
                                                        // from the enclosing runtime task.
                                                        CoronaLua.newEvent(L, EVENT_NAME);
                                                        if (task.isSuccessful()) {
                                                            System.out.println("==========pass=============");
                                                            try {
                                                                System.out.println("==========message1=============");
                                                                // The uid parameter is the one createDynamicLink
                                                                // puts in the deep link, so a link created for uid
                                                                // "abc" delivers message "abc".
                                                                String uid = deepLink.getQueryParameter("uid");
                                                                System.out.println("==========message2=============");
                                                                System.out.println(uid);
                                                                L.pushString(uid);
                                                                L.setField(-2, "message");
                                                                dispatchEvent(L);
                                                            } catch (Exception e) {
                                                                System.out.println("==========exception=============");
                                                                System.out.println(e.toString());
                                                                // An exception while reading or pushing the uid
                                                                // turns the result into an event with error=true.
                                                                L.pushBoolean(true);
                                                                L.setField(-2, "error");
                                                                dispatchEvent(L);
                                                            }
                                                        } else {
                                                            // A failed anonymous sign-in also reports error=true
                                                            // to fetchListener.
                                                            try {
                                                                L.pushBoolean(true);
                                                                L.setField(-2, "error");
                                                                dispatchEvent(L);
                                                            } catch (Exception e) {
                                                        
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // Reached when a user is already signed in, or when the
                                        // data holds no link.
                                        CoronaLua.newEvent(L, EVENT_NAME);
                                        L.pushBoolean(true);
                                        L.setField(-2, "error");
                                        try {
                                            dispatchEvent(L);
                                        } catch (Exception e) {
                                            
                                        }
                                    }
                                }
                            });
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("WHAT IS THIS");
                        // Failure to read the intent reports error=true through the same listener,
                        // again from a runtime task.
                        CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send( new CoronaRuntimeTask() {
                            @Override
                            public void executeUsing(CoronaRuntime runtime) {
                                final LuaState L = runtime.getLuaState();
                                CoronaLua.newEvent(L, EVENT_NAME);
                                L.pushBoolean(true);
                                L.setField(-2, "error");
                                dispatchEvent(L);
                            }
                        });
                    }
                });

        return 0;
    }

    /**
     * Lua arguments are the uid string and an optional listener at argument 2, which replaces
     * fListener.
     */
    public int createDynamicLink (LuaState L) {
        final String uid = L.checkString(1);
        if(CoronaLua.isListener( L, 2, EVENT_NAME) ) {
            CoronaLua.deleteRef( L, fListener );
            fListener = CoronaLua.newRef( L, 2 );
        }

        // The long link embeds the uid as a query parameter of the deep link, together with the
        // app identifiers. Firebase shortens it asynchronously.
        FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLongLink(Uri.parse("https://links.example/?link=https://www.game.example/?uid=" + uid + "&apn=com.example.game&ibn=com.example.game"))
            .buildShortDynamicLink()
            .addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                @Override
                public void onComplete(@NonNull Task<ShortDynamicLink> task) {
                    // On success the event carries the short link under "link". On failure it
                    // carries an "error" field instead.
                    if (task.isSuccessful()) {
                        // Short link created
                        Uri shortLink = task.getResult().getShortLink();
                        dispatchEvent(shortLink.toString(), "link");
                    } else {
                        // Error
                        dispatchEvent("", "error");
                    }
                }
            });
        return 0;
    }

    /**
     * 1 gives createDynamicLink, 2 gives fetchDynamicLink, and any other number gives null.
     */
    public NamedJavaFunction getInstance(int instanceId) {
        switch (instanceId) {
        case 1:
            return new CreateDynamicLink();
        case 2:
            return new FetchDynamicLink();
        default:
            return null;
        }
    }
    
    /**
     * Each wrapper exposes one method to Lua under the name that getName returns, and calls it on
     * the enclosing instance.
     */
    private class FetchDynamicLink implements NamedJavaFunction {
      
        @Override
        public int invoke (LuaState L) {
            return fetchDynamicLink(L);
        }

        @Override
        public String getName() {
            return "fetchDynamicLink";
        }
    }

    private class CreateDynamicLink implements NamedJavaFunction {
      
        @Override
        public int invoke (LuaState L) {
            return createDynamicLink(L);
        }

        @Override
        public String getName() {
            return "createDynamicLink";
        }
    }
}
