/*
 * Stand-in for the Corona runtime's CoronaLua helpers (an engine that no registry serves): events,
 * listeners and registry references on a LuaState.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public final class CoronaLua {
	public static final int REFNIL = -1;

	private CoronaLua() {}

	/** Pushes an event table whose field name is the given name. */
	public static void newEvent(LuaState L, String name) {
		LuaTable event = new LuaTable();
		event.set("name", name);
		L.push(event);
	}

	/** A function, or a table with a function under the event's name. */
	public static boolean isListener(LuaState L, int index, String name) {
		LuaValue value = L.get(index);
		return value.isfunction() || (value.istable() && value.get(name).isfunction());
	}

	public static int newRef(LuaState L, int index) {
		return L.ref(L.get(index));
	}

	public static void deleteRef(LuaState L, int ref) {
		L.unref(ref);
	}

	/**
	 * Pops the event on top and calls the listener that ref holds with it: a function with the
	 * event, a table by its method named after the event. No listener, no call.
	 */
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		LuaValue event = L.pop();
		LuaValue listener = L.getRef(ref);
		Varargs results = LuaValue.NONE;
		if (listener.isfunction()) {
			results = listener.invoke(event);
		} else if (listener.istable()) {
			results = listener.get(event.get("name")).invoke(listener, event);
		}
		push(L, results, nresults);
	}

	/** Pops the event on top and hands it to the listeners of Runtime:addEventListener. */
	public static void dispatchRuntimeEvent(LuaState L, int nresults) {
		LuaValue event = L.pop();
		push(L, L.getGlobals().get("Runtime").invokemethod("dispatchEvent", event), nresults);
	}

	private static void push(LuaState L, Varargs results, int count) {
		for (int i = 1; i <= count; i++) {
			L.push(results.arg(i));
		}
	}
}
