/*
 * Stand-in for the Corona runtime (an engine that no registry serves): one Lua state, with the
 * Runtime event object and require for plugins, run by LuaJ.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;

import java.util.HashMap;
import java.util.Map;

public class CoronaRuntime {
	/** Each plugin's LuaLoader, made once for the app's lifetime. */
	private static final Map<String, JavaFunction> plugins = new HashMap<>();

	private static final String RUNTIME_OBJECT =
			"local listeners = {}\n"
			+ "Runtime = {}\n"
			+ "function Runtime:addEventListener(name, listener)\n"
			+ "  listeners[name] = listeners[name] or {}\n"
			+ "  table.insert(listeners[name], listener)\n"
			+ "end\n"
			+ "function Runtime:dispatchEvent(event)\n"
			+ "  for _, listener in ipairs(listeners[event.name] or {}) do\n"
			+ "    if type(listener) == 'function' then listener(event) else listener[event.name](listener, event) end\n"
			+ "  end\n"
			+ "end\n";

	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		luaState.getGlobals().load(RUNTIME_OBJECT, "=Runtime").call();
		// require "plugin.X" finds plugin.X.LuaLoader before Lua files.
		luaState.getGlobals().get("package").get("searchers").checktable().insert(1, new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue name) {
				JavaFunction loader = plugin(name.tojstring());
				return loader != null ? luaState.function(loader) : valueOf("\n\tno class '" + name + ".LuaLoader'");
			}
		});
	}

	public LuaState getLuaState() {
		return luaState;
	}

	/** Runs a Lua file in this runtime. */
	void run(String path) {
		luaState.getGlobals().loadfile(path).call();
	}

	private static synchronized JavaFunction plugin(String name) {
		JavaFunction loader = plugins.get(name);
		if (loader == null) {
			try {
				loader = (JavaFunction) Class.forName(name + ".LuaLoader").getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				return null;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			plugins.put(name, loader);
		}
		return loader;
	}
}
