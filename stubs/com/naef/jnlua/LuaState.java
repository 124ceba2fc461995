/*
 * Stand-in for JNLua's LuaState, the Corona runtime's Lua bridge (an engine that no registry
 * serves): only the members that the project and the engine stand-in call. The Lua work is handed
 * to LuaJ; the Lua stack that the JNLua calls work on is kept here.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	/** The stack; it stays between runtime tasks, as the engine's does. */
	private final ArrayList<LuaValue> stack = new ArrayList<>();
	/** Where the arguments of the Java function being called start; 0 outside calls. */
	private int base = 0;
	private final Map<Integer, LuaValue> refs = new HashMap<>();
	private int lastRef = 0;

	public Globals getGlobals() {
		return globals;
	}

	/** The value at a 1-based index of the current call, or counted from the top when negative. */
	public LuaValue get(int index) {
		int i = index > 0 ? base + index - 1 : stack.size() + index;
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	public void push(LuaValue value) {
		stack.add(value);
	}

	public LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	/** Keeps a value in the registry and returns its reference. */
	public int ref(LuaValue value) {
		refs.put(++lastRef, value);
		return lastRef;
	}

	public LuaValue getRef(int ref) {
		LuaValue value = refs.get(ref);
		return value == null ? LuaValue.NIL : value;
	}

	public void unref(int ref) {
		refs.remove(ref);
	}

	/** A Lua function that calls the Java function with its arguments at 1..n. */
	public LuaFunction function(final JavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				for (int i = 1; i <= args.narg(); i++) {
					push(args.arg(i));
				}
				try {
					int n = function.invoke(LuaState.this);
					List<LuaValue> results = stack.subList(stack.size() - n, stack.size());
					return LuaValue.varargsOf(results.toArray(new LuaValue[0]));
				} finally {
					stack.subList(base, stack.size()).clear();
					base = callerBase;
				}
			}
		};
	}

	public String checkString(int index) {
		return get(index).checkjstring();
	}

	public int checkInteger(int index) {
		return get(index).checkint();
	}

	public boolean checkBoolean(int index) {
		return get(index).checkboolean();
	}

	public boolean isString(int index) {
		return get(index).isstring();
	}

	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	public void newTable() {
		push(new LuaTable());
	}

	/** Pops the value on top into the table at index under key. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	/** Pops the value on top into the table at index under an integer key. */
	public void rawSet(int index, int key) {
		LuaValue table = get(index);
		table.rawset(key, pop());
	}

	/**
	 * Makes a table of the functions under their names at the dotted global moduleName and in
	 * package.loaded, and leaves it on top of the stack.
	 */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			module.set(function.getName(), function(function));
		}
		String[] names = moduleName.split("\\.");
		LuaValue parent = globals;
		for (int i = 0; i < names.length - 1; i++) {
			if (parent.get(names[i]).isnil()) {
				parent.set(names[i], new LuaTable());
			}
			parent = parent.get(names[i]);
		}
		parent.set(names[names.length - 1], module);
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}
}
