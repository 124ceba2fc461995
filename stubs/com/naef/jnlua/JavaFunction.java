/*
 * Stand-in for JNLua's JavaFunction, part of the Corona runtime's Lua bridge (an engine that no
 * registry serves): a Java function that Lua can call.
 */
package com.naef.jnlua;

public interface JavaFunction {
	/**
	 * Called with the Lua arguments at stack indexes 1..n; returns how many values on top of the
	 * stack go back to Lua.
	 */
	int invoke(LuaState L);
}
