/*
 * Tests the Agora plugin's Lua functions through the game's runtime: init's result, the
 * reward-video flag and argument checks. Where Java state is needed, loader reaches the instance
 * the runtime made for require. The Lua calls act on that same object.
 */
package plugin.agora;

import static com.norlador.bingodice.AppLauncher.launch;
import static com.norlador.bingodice.AppLauncher.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ansca.corona.CoronaRuntime;
import com.norlador.bingodice.GameTest;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;

public class AgoraTest extends GameTest {

	@Test
	public void initReturnsTrue() throws Exception {
		launch(null);

		assertTrue(lua("return require('plugin.agora').init()").toboolean());
	}

	@Test
	public void showRewardVideoFalseResetsTheWatchedState() throws Exception {
		launch(null);
		lua("agora = require 'plugin.agora'");
		LuaLoader loader = loader();

		// Set by hand, so the test can tell whether a call with true leaves it set and a call with
		// false clears it.
		loader.videoWatched = true;
		lua("agora.showRewardVideo(listener, true, 'id')");
		assertTrue(loader.videoWatched);

		lua("agora.showRewardVideo(listener, false, 'id')");
		assertFalse(loader.videoWatched);
	}

	@Test
	public void showRewardVideoRaisesALuaErrorOnWrongTypes() throws Exception {
		launch(null);

		// pcall catches the error; if the message lacked 'bad argument', match would give nil and
		// the concatenation itself would raise.
		assertEquals("false bad argument", lua("local ok, message = pcall(require('plugin.agora').showRewardVideo, listener, 'yes', 'id')"
				+ " return tostring(ok) .. ' ' .. message:match('bad argument')").tojstring());
		// Here the flag is valid and the third argument, a table instead of a string, is the wrong
		// type.
		assertEquals("false bad argument", lua("local ok, message = pcall(require('plugin.agora').showRewardVideo, listener, false, {})"
				+ " return tostring(ok) .. ' ' .. message:match('bad argument')").tojstring());
	}

	/** The instance that the runtime made for require. */
	private static LuaLoader loader() throws Exception {
		// plugins is a static map keyed by module name, which is why get(null) reads it.
		Field plugins = CoronaRuntime.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		return (LuaLoader) ((Map<?, ?>) plugins.get(null)).get("plugin.agora");
	}
}
