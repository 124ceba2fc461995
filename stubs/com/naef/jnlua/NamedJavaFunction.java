/*
 * Stand-in for JNLua's NamedJavaFunction, part of the Corona runtime's Lua bridge (an engine that
 * no registry serves): a Java function registered in a Lua table under its name.
 */
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
