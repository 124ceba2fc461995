/*
 * Checks the app's push plumbing under Robolectric. Each test launches the game with GameTest's
 * test script, which records events in the Lua tables notifications and events. The test then
 * drives tokens and pushes through AppLauncher and reads results back with Lua expressions.
 * runUntil gives up after about 10 s, so an event that never comes makes the asserts fail rather
 * than hanging the test.
 */
package com.norlador.bingodice;

import static com.norlador.bingodice.AppLauncher.launch;
import static com.norlador.bingodice.AppLauncher.lua;
import static com.norlador.bingodice.AppLauncher.push;
import static com.norlador.bingodice.AppLauncher.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppTest extends GameTest {

	@Test
	public void appStartRunsTheScriptAndTurnsOnPushAutoInit() throws Exception {
		launch(null);

		assertEquals("table", lua("return type(notifications)").tojstring());
		// peek leaves the intent queued, so a later step still runs it; the first service started
		// at launch must be the token intent aimed at FirebaseReceiver.
		Intent token = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(FirebaseReceiver.class.getName(), token.getComponent().getClassName());
		assertEquals("com.google.firebase.messaging.NEW_TOKEN", token.getAction());
	}

	@Test
	public void pushTokenReachesLuaAsRemoteRegistration() throws Exception {
		launch(null);
		// runUntil calls AppLauncher.step on each turn, which runs the queued token service, so
		// the registration can reach Lua.
		runUntil("#notifications > 0");

		assertEquals("notification", lua("return notifications[1].name").tojstring());
		assertEquals("remoteRegistration", lua("return notifications[1].type").tojstring());
		assertTrue(lua("return notifications[1].token").tojstring().length() > 0);
	}

	@Test
	public void pushMessageReachesLuaAsRemote() throws Exception {
		launch(null);
		runUntil("#notifications > 0");
		// notifications[1] already holds the registration, so the push is awaited as the second
		// entry.
		push("Your friend joined");
		runUntil("#notifications > 1");

		assertEquals("notification", lua("return notifications[2].name").tojstring());
		assertEquals("remote", lua("return notifications[2].type").tojstring());
	}

	@Test
	public void aPushThatLuaFailsOnIsSentAgainWithItsBodyWhenItHasOne() throws Exception {
		launch(null);
		runUntil("#notifications > 0");
		// This listener raises a Lua error on a remote event with no body, and push(null) sends
		// data alone, so that event fails in Lua.
		lua("Runtime:addEventListener('notification', function(e) assert(e.type ~= 'remote' or e.body) end)");
		push(null);
		push("Your friend joined");

		// notifications[4].body is concatenated without tostring, so the chunk raises unless that
		// entry carries the body.
		assertEquals("nil nil Your friend joined", lua("return tostring(notifications[2].body) .. ' '"
				+ " .. tostring(notifications[3].body) .. ' ' .. notifications[4].body").tojstring());
	}

	@Test
	public void runtimeExitReleasesListenerReferences() throws Exception {
		launch(null);
		final LuaState[] state = new LuaState[1];
		// The LuaState is captured from a runtime task so its references can still be read after
		// the game is destroyed.
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(runtime -> state[0] = runtime.getLuaState());
		// The show listener and the create listener are expected as Lua references 1 and 2, in
		// that order.
		lua("require('plugin.facebook').show(listener) require('plugin.socket').create(nil, 1, listener)");
		assertTrue(state[0].getRef(1).isfunction() && state[0].getRef(2).isfunction());

		// finish destroys the activity, whose onDestroy calls onExiting on each runtime listener;
		// both references must then be nil.
		AppLauncher.finish();

		assertTrue(state[0].getRef(1).isnil() && state[0].getRef(2).isnil());
	}
}
