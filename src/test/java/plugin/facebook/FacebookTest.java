/*
 * Tests the Facebook plugin from Lua: login through show, resending with showData, event logging
 * with setLog, and init. signIn sets the profile the login returns through the facebook.*
 * properties, then launches. AppLauncher.step runs the login activity that show starts until it
 * finishes, and the listener's events land in the Lua table events.
 */
package plugin.facebook;

import static com.norlador.bingodice.AppLauncher.launch;
import static com.norlador.bingodice.AppLauncher.lua;
import static com.norlador.bingodice.AppLauncher.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norlador.bingodice.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FacebookTest extends GameTest {

	private static void signIn(String email) throws Exception {
		// With no email property the login ends in an error event, which the cancelled-login test
		// relies on.
		if (email == null) {
			System.clearProperty("facebook.email");
		} else {
			System.setProperty("facebook.email", email);
		}
		System.setProperty("facebook.first_name", "Ann");
		System.setProperty("facebook.last_name", "Lee");
		launch(null);
		lua("facebook = require 'plugin.facebook' facebook.show(listener)");
		// Waits for the single event show sends, whether success or error.
		runUntil("#events > 0");
	}

	@Test
	public void showLogsInAndSendsTheProfile() throws Exception {
		signIn("ann@example.com");

		// The Lua keys differ from the Bundle keys MainActivity fills: firstname, lastname,
		// facebookToken.
		assertEquals("pluginlibraryevent Ann Lee ann@example.com", lua("local e = events[1]"
				+ " return e.name .. ' ' .. e.firstname .. ' ' .. e.lastname .. ' ' .. e.email").tojstring());
		assertTrue(lua("return #events[1].id > 0 and #events[1].facebookToken > 0 and events[1].isError == nil").toboolean());
	}

	@Test
	public void aCancelledLoginGivesAnErrorUntilALoginSucceeds() throws Exception {
		signIn(null);
		assertEquals("error", lua("return events[1].isError").tojstring());
		assertTrue(lua("return events[1].email == nil").toboolean());

		// Setting the property in the running game is enough for the second show to succeed.
		System.setProperty("facebook.email", "ann@example.com");
		lua("facebook.show(listener)");
		runUntil("#events > 1");
		assertTrue(lua("return events[2].isError == nil and events[2].email == 'ann@example.com'").toboolean());
	}

	@Test
	public void showDataSendsTheDataAgain() throws Exception {
		signIn("ann@example.com");
		lua("facebook.showData()");
		runUntil("#events > 1");

		// showData resends the stored data, so both events must carry the same token.
		assertEquals(lua("return events[1].facebookToken").tojstring(), lua("return events[2].facebookToken").tojstring());
	}

	@Test
	public void setLogLogsTheJsonValuesAsStringsUnlessTheNameIsEmpty() throws Exception {
		launch(null);
		// Of three calls, the one with an empty name logs nothing and '{}' still logs, giving two
		// AppEventsLogger entries; numbers are logged as strings.
		lua("facebook = require 'plugin.facebook' facebook.setLog('', '{\"level\":1}')"
				+ " facebook.setLog('level_complete', '{\"level\":3,\"score\":1200}') facebook.setLog('level_start', '{}')");

		assertEquals(2, ShadowLog.getLogsForTag("AppEventsLogger").size());
		assertEquals("logEvent level_complete {\"level\":\"3\",\"score\":\"1200\"}",
				ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
	}

	@Test
	public void initReturnsNoValues() throws Exception {
		launch(null);

		// select('#', ...) counts returned values, so even an explicit nil would count as one.
		assertEquals(0, lua("return select('#', require('plugin.facebook').init())").toint());
	}
}
