package com.norlador.bingodice;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.naef.jnlua.LuaState;

/**
 * Forwards Firebase messages and token refreshes to Lua as "notification" runtime events, run on
 * the Corona runtime thread.
 */
public class FirebaseReceiver extends FirebaseMessagingService {
	private static final String EVENT_NAME = "notification";

	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		Log.d("FirebaseReceiver", "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d("FirebaseReceiver", "Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d("FirebaseReceiver", "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

		CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
		// With no Corona activity there is no runtime to dispatch to, so the message is only
		// logged and then dropped.
		if (coronaActivity == null) {
			return;
		}

		// Lua state is touched only through the runtime task dispatcher, because this callback
		// runs on a Firebase service thread.
		coronaActivity.getRuntimeTaskDispatcher()
				.send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();

				// Create the event to send to Lua
				CoronaLua.newEvent(L, EVENT_NAME);

				// Set the event type to distinguish this event from a local notification in the Lua script
				L.pushString("remote");
				// Index -2 is the event table, just below the string pushed before it.
				L.setField(-2, "type");

				Log.d("newLisetner","Callede");

				try {
					// On this path the event carries only type "remote". The payload and
					// notification fields are not passed to Lua.
					CoronaLua.dispatchRuntimeEvent(L, 0);
				} catch (Exception e){
					System.out.println("==========exception=============");
					System.out.println(e.toString());
					// The failed dispatch took the event off the stack, so a message with a
					// notification is sent again in a new event with the body attached.
					if (remoteMessage.getNotification() != null) {
						CoronaLua.newEvent(L, EVENT_NAME);
						L.pushString("remote");
						L.setField(-2, "type");
						L.pushString(remoteMessage.getNotification().getBody());
						L.setField(-2, "body");
						CoronaLua.dispatchRuntimeEvent(L, 0);
					}
				}
			}
		});
	}

	@Override
	public void onNewToken(final String refreshedToken) {
		super.onNewToken(refreshedToken);
		try {
			CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
			if (coronaActivity != null) {
				coronaActivity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
					@Override
					public void executeUsing(CoronaRuntime runtime) {
						Log.d("TOKEN", "calling");
						LuaState L = runtime.getLuaState();
						// Set the event type
						CoronaLua.newEvent(L, EVENT_NAME);

						// Set token
						L.pushString(refreshedToken);
						L.setField(-2, "token");
						L.pushString("remoteRegistration");
						L.setField(-2, "type");

						Log.d("newLisetner", "Callede delhi");

						try {
							CoronaLua.dispatchRuntimeEvent(L, 0);
						} catch (Exception e) {
							System.out.println("==========exception=============");
							System.out.println(e.toString());
						}
					}
				});
			}
		} catch (Exception e) {
			System.out.println("==========exception=============token exception");
		}
	}
}
