/*
 * Tests the Firebase plugin from Lua: analytics logging, remote config, dynamic links and the
 * daily local notification. Most tests launch the game and call init with the shared listener.
 * They then check the Lua events table or what the Firebase classes logged, found in ShadowLog by
 * exact message. The remoteconfig setting and the launch link choose the data the plugin sees. run
 * and runUntil turn the looper so asynchronous results arrive.
 */
package plugin.firebase;

import static com.norlador.bingodice.AppLauncher.fireAlarm;
import static com.norlador.bingodice.AppLauncher.launch;
import static com.norlador.bingodice.AppLauncher.lua;
import static com.norlador.bingodice.AppLauncher.pauseAndResume;
import static com.norlador.bingodice.AppLauncher.run;
import static com.norlador.bingodice.AppLauncher.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.norlador.bingodice.GameTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

public class FirebaseTest extends GameTest {
	private static final String LINK = "https://links.example/?link=https%3A%2F%2Fwww.game.example%2F"
			+ "%3Ftype%3Dinvite%26extra%3D42%26uid%3Dfriend7";

	private static void init() {
		// init's one argument is the listener for links that open the app.
		lua("firebase = require 'plugin.firebase' firebase.init(listener)");
	}

	/**
	 * Matches the whole message exactly, so expected strings must keep key order and spacing.
	 */
	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void initSetsUpAnalyticsAndTheNotificationChannel() throws Exception {
		launch(null);
		init();

		assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
				.getNotificationChannel("BingoDice"));
		assertTrue(logged("FirebasePerformance", "trace BingoDice started"));
	}

	@Test
	public void anEventLoggedBeforeInitIsReplayedAtInit() throws Exception {
		// Nulling the field on the shared singleton makes logEvent behave as before init, even if
		// an earlier test ran init.
		Field analytics = Analytics.class.getDeclaredField("mFirebaseAnalytics");
		analytics.setAccessible(true);
		analytics.set(Analytics.INSTANCE, null);
		launch(null);

		Analytics.INSTANCE.logEvent("early", null);
		// The early event must not be logged on its own, only when init replays it.
		assertFalse(logged("FirebaseAnalytics", "logEvent early {}"));
		init();
		assertTrue(logged("FirebaseAnalytics", "logEvent early {}"));
	}

	@Test
	public void logEventSendsTheJsonValuesAsStrings() throws Exception {
		launch(null);
		init();
		// Text that is not JSON and '{}' both log with no parameters, so bad JSON is dropped
		// without a Lua error.
		lua("firebase.logEvent('level_start', '{\"level\":3,\"mode\":\"classic\"}') firebase.logEvent('broken', 'not json')"
				+ " firebase.logEvent('empty', '{}')");

		assertTrue(logged("FirebaseAnalytics", "logEvent level_start {\"level\":\"3\",\"mode\":\"classic\"}"));
		assertTrue(logged("FirebaseAnalytics", "logEvent broken {}"));
		assertTrue(logged("FirebaseAnalytics", "logEvent empty {}"));
	}

	@Test
	public void setUserPropertySetsAPropertyAndSetCurrentScreenRecordsTheScreen() throws Exception {
		launch(null);
		init();
		lua("firebase.setUserProperty('player_type', 'casual') firebase.setCurrentScreen('lobby', 'menu')");

		assertTrue(logged("FirebaseAnalytics", "setUserProperty player_type=casual"));
		// setCurrentScreen must show up as a screen_view event carrying the screen name and class.
		assertTrue(logged("FirebaseAnalytics", "logEvent screen_view {\"screen_class\":\"menu\",\"screen_name\":\"lobby\"}"));
	}

	@Test
	public void fetchConfigActivatesTheTemplateForTheGetters() throws Exception {
		File template = File.createTempFile("remoteconfig", ".json");
		// The remoteconfig setting points the fetch at this JSON file.
		Files.write(template.toPath(), "{\"speed\":1.5,\"coins\":250,\"sale\":true,\"greeting\":\"hi\"}".getBytes("UTF-8"));
		System.setProperty("remoteconfig", template.getPath());
		launch(null);
		init();
		lua("firebase.fetchConfig(listener)");
		runUntil("#events > 0");

		assertEquals("OnFetch SUCCESS", lua("return events[1].name .. ' ' .. events[1].message").tojstring());
		assertEquals("1.5 250 true hi", lua("return firebase.getConfigDouble('speed') .. ' ' .. firebase.getConfigLong('coins')"
				+ " .. ' ' .. tostring(firebase.getConfigBoolean('sale')) .. ' ' .. firebase.getConfigString('greeting')").tojstring());
		// Missing keys give the defaults 0, false and the empty string.
		assertEquals("0 false ", lua("return firebase.getConfigLong('none') .. ' ' .. tostring(firebase.getConfigBoolean('none'))"
				+ " .. ' ' .. firebase.getConfigString('none')").tojstring());
	}

	@Test
	public void fetchConfigFailsWhenTheTemplateCannotBeRead() throws Exception {
		// A path with no file makes the fetch end with the message FAILURE.
		System.setProperty("remoteconfig", new File("no-such-template.json").getPath());
		launch(null);
		init();
		lua("firebase.fetchConfig(listener)");
		runUntil("#events > 0");

		assertEquals("FAILURE", lua("return events[1].message").tojstring());
	}

	@Test
	public void createDynamicLinkGivesAShortLinkOrAnError() throws Exception {
		launch(null);
		init();
		lua("firebase.createDynamicLink('player42', listener)");
		runUntil("#events > 0");
		// A uid with a space fails; the expected text ends in a space, so events[2].error must be
		// the empty string.
		lua("firebase.createDynamicLink('bad uid', listener)");
		runUntil("#events > 1");

		assertTrue(lua("return events[1].link").tojstring().startsWith("https://links.example/"));
		assertEquals("DynamicLinks ", lua("return events[2].name .. ' ' .. events[2].error").tojstring());
	}

	@Test
	public void fetchDynamicLinkSignsInForTheLinksUidThenGivesAnError() throws Exception {
		launch(LINK);
		// No init here: fetchDynamicLink reads the launch link on its own.
		lua("firebase = require 'plugin.firebase' firebase.fetchDynamicLink(listener)");
		runUntil("#events > 0");
		lua("firebase.fetchDynamicLink(listener)");
		runUntil("#events > 1");

		// The first fetch gives the link's uid as its message; the second gives an error.
		assertEquals("friend7", lua("return events[1].message").tojstring());
		assertTrue(lua("return events[2].error").toboolean());
	}

	@Test
	public void initAndFetchDynamicLinkAtOnceEachGetTheirOwnEvent() throws Exception {
		launch(LINK);
		// The two listeners differ, so links and events show which call got which event.
		lua("links = {} firebase = require 'plugin.firebase'"
				+ " firebase.init(function(e) links[#links + 1] = e end) firebase.fetchDynamicLink(listener)");
		runUntil("#links > 0 and #events > 0");

		// init's event carries type and extra but no message; fetch's carries the uid but no type.
		assertEquals("invite 42 nil", lua("local e = links[1] return e.type .. ' ' .. e.extra .. ' ' .. tostring(e.message)").tojstring());
		assertEquals("friend7 nil", lua("return events[1].message .. ' ' .. tostring(events[1].type)").tojstring());
	}

	@Test
	public void aLinkWithNoDeepLinkGivesInitNothingAndFetchAnError() throws Exception {
		// The link parameter is empty, so there is no deep link to deliver.
		launch("https://links.example/?link=");
		init();
		lua("firebase.fetchDynamicLink(listener)");
		runUntil("#events > 0");
		// run(200) leaves time for a stray second event before the count is checked.
		run(200);

		assertEquals(1, lua("return #events").toint());
		assertTrue(lua("return events[1].error").toboolean());
	}

	@Test
	public void aLinkThatOpenedTheAppReachesInitsListenerOnce() throws Exception {
		launch(LINK);
		init();
		runUntil("#events > 0");
		// onResumed parses links again; the count of 1 shows the same link is not delivered twice.
		pauseAndResume();
		run(200);

		assertEquals("DynamicLinks invite 42", lua("return events[1].name .. ' ' .. events[1].type .. ' ' .. events[1].extra").tojstring());
		assertEquals(1, lua("return #events").toint());
	}

	@Test
	public void scheduleNotificationReplacesTheDailyAlarm() throws Exception {
		launch(null);
		init();
		// Two calls; only the later time may remain, repeating every day.
		lua("firebase.scheduleNotification('Bonus', 'BingoDice', 7, 30) firebase.scheduleNotification('Bonus', 'BingoDice', 20, 15)");

		List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(0).getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
		assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(15, at.get(Calendar.MINUTE));
	}

	@Test
	public void aTimeAlreadyPastTodayIsScheduledForTomorrow() throws Exception {
		launch(null);
		init();
		// A minute in the past today, so the alarm must land about a day ahead.
		Calendar past = Calendar.getInstance();
		past.add(Calendar.MINUTE, -1);
		lua("firebase.scheduleNotification('Bonus', 'BingoDice', " + past.get(Calendar.HOUR_OF_DAY) + ", " + past.get(Calendar.MINUTE) + ")");

		long ahead = alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		// The window allows up to two minutes short of a full day: the hour and minute passed are
		// a minute behind now and carry no seconds.
		assertTrue(ahead > AlarmManager.INTERVAL_DAY - 2 * 60 * 1000 && ahead <= AlarmManager.INTERVAL_DAY);
	}

	@Test
	public void theDailyAlarmPostsTheNotificationAndLogsIt() throws Exception {
		launch(null);
		init();
		lua("firebase.scheduleNotification('Your bonus is waiting', 'BingoDice', 20, 0)");
		// fireAlarm fires the alarm and steps, so the receiver runs and posts the notification.
		fireAlarm();

		List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("BingoDice", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your bonus is waiting", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		// Firing the alarm also logs local_notification_clicked.
		assertTrue(logged("FirebaseAnalytics", "logEvent local_notification_clicked {}"));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
	}
}
