package com.norlador.bingodice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import gameserver.EchoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.LuaValue;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the device's part for the app, which runs only under Robolectric here. Its name
 * matches none of Surefire's patterns, so it runs only when asked:
 * mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dname=value ...]
 * with the settings lua, push, link, remoteconfig, facebook.email, facebook.first_name,
 * facebook.last_name and socket.port. The tests take the device's steps from here too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	private static ActivityController<CoronaActivity> game;

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		EchoServer server = new EchoServer(Integer.getInteger("socket.port", 8765));
		try {
			launch(System.getProperty("link"));
			run(3000);
			if (System.getProperty("push") != null) {
				push(System.getProperty("push"));
			}
			fireAlarm();
			run(500);
			finish();
		} finally {
			server.shutdown();
		}
	}

	/**
	 * Creates the app's content providers, as Android does when the app starts, then opens the
	 * game, with the link as the intent's data when one is given.
	 */
	public static CoronaActivity launch(String link) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (ProviderInfo provider : app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
			Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (link != null) {
			intent.setData(Uri.parse(link));
		}
		game = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		return game.get();
	}

	/** Pauses and destroys the game, when it is open. */
	public static void finish() {
		if (game != null) {
			game.pause().stop().destroy();
			game = null;
		}
	}

	/** Leaves the game and comes back to it. */
	public static void pauseAndResume() throws Exception {
		game.pause();
		game.resume();
		step();
	}

	/** Runs a Lua chunk on the runtime, as a runtime task, and returns its first result. */
	public static LuaValue lua(final String chunk) {
		final LuaValue[] result = {LuaValue.NIL};
		CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher()
				.send(runtime -> result[0] = runtime.getLuaState().getGlobals().load(chunk).call());
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	/** Turns the device for about the given time. */
	public static void run(long millis) throws Exception {
		for (long waited = 0; waited < millis; waited += 20) {
			step();
			Thread.sleep(20);
		}
	}

	/** Turns the device until the Lua expression is true, for 10 s at most. */
	public static void runUntil(String condition) throws Exception {
		for (int i = 0; i < 500 && !lua("return " + condition).toboolean(); i++) {
			step();
			Thread.sleep(20);
		}
	}

	/**
	 * Turns the main looper, runs the services that the app started, and shows each activity that
	 * it started until that one finishes, then returns to the game.
	 */
	public static void step() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			game.pause();
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> other = Robolectric.buildActivity(type, intent).setup();
			for (int i = 0; i < 500 && !other.get().isFinishing(); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			other.pause().stop().destroy();
			game.resume();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers a push message with this body, or one with data alone when it is null, to the app's
	 * messaging service.
	 */
	public static void push(String body) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		String service = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		intent.setClassName(app, service).putExtra("from", "push service").putExtra("kind", "news");
		app.startService(body == null ? intent : intent.putExtra("gcm.notification.body", body));
		step();
	}

	/** Fires the next scheduled alarm, when there is one. */
	public static void fireAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		if (alarms.peekNextScheduledAlarm() != null) {
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			step();
		}
	}
}
