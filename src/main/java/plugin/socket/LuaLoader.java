/*
 * Connects Lua code in a Corona app to a WebSocket. invoke registers create, send, close and
 * destroy under the library name Lua passes in. create keeps a registry reference to the Lua
 * listener and opens a Socket with this object as its OkHttp listener. OkHttp's callbacks arrive
 * off the Corona thread and go through dispatchEvent, which posts a task so the Lua event is built
 * and dispatched by the runtime. The socket and fListener fields are shared by the Lua functions,
 * the OkHttp callbacks and onExiting, and send and close do nothing until create has made a
 * socket.
 */
package plugin.socket;

import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class LuaLoader extends WebSocketListener implements JavaFunction, CoronaRuntimeListener {
	private static final String EVENT_NAME = "pluginlibraryevent";
	/**
	 * The current connection, or null when there is none; create replaces it, and destroy,
	 * onClosing, onFailure and onExiting clear it.
	 */
	private Socket socket = null;
    /**
     * Registry reference to the Lua listener, REFNIL when none; every dispatchEvent checks it
     * before posting a task.
     */
    private int fListener = CoronaLua.REFNIL;

	public LuaLoader() {
		// Registering makes onExiting run when the runtime exits, so the listener reference and
		// any connection are released then.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public int invoke(LuaState L) {
		// Each Callback pairs a Lua function name with the Listener that runs when Lua calls it.
		NamedJavaFunction[] functions = {
				new Callback("create", new Listener() {
					@Override public int run(LuaState L) { return create(L); }
				}),
                new Callback("send", new Listener() {
					@Override public int run(LuaState L) {
					    // When argument 1 is not a string, the empty string is passed on, and
					    // Socket.send fails to parse it as JSON, so nothing is sent.
					    String message = "";
					    if(L.isString(1)) {
					        message = L.checkString(1);
                        }
                        if (socket != null) {
                            socket.send(message);
                        }
                        return 0;
					}
				}),
                new Callback("close", new Listener() {
					@Override public int run(LuaState L) {
					    if (socket != null) {
					        socket.close();
                        }
                        return 0;
					}
				}),
                new Callback("destroy", new Listener() {
					@Override public int run(LuaState L) {
					    if (socket != null) {
					        // The listener reference is released only when a socket exists; with
					        // no socket, destroy leaves it in place.
					        CoronaLua.deleteRef(L, fListener);
					        fListener = CoronaLua.REFNIL;
					        socket.destroy();
					        socket = null;
                        }
					    return 0;
					}
				})
		};

		String libName = L.toString(1);
		// Returning 1 hands Lua the library table that register leaves on the stack.
		L.register(libName, functions);
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Released through the runtime's own Lua state, since the runtime is going away.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
		// With the listener gone, an open connection is cancelled silently.
		if (socket != null) {
			socket.destroy();
			socket = null;
		}

	}

    public void dispatchEvent(final String type, final String reason, final int errorCode) {
        // With no Lua listener the event is dropped before any task is posted.
        if (fListener != CoronaLua.REFNIL) {
            // The task runs later on the runtime, which is where the Lua state is used.
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState L = runtime.getLuaState();
                    // newEvent pushes the event table, so each setField(-2, ...) stores the value
                    // just pushed into it.
                    CoronaLua.newEvent(L, EVENT_NAME);

                    L.pushString(type);
                    L.setField(-2, "type");

                    L.pushString(reason);
                    L.setField(-2, "message");

                    L.pushInteger(errorCode);
                    L.setField(-2, "errorCode");

                    try {
                        // The 0 is the number of results expected from the listener.
                        CoronaLua.dispatchEvent(L, fListener, 0);
                    } catch (Exception ex) {
                        Log.d("socket", ex.getMessage());
                    }
                }
            });
        }
    }


    public void dispatchEvent(final String type, final String message) {
        if (fListener != CoronaLua.REFNIL) {
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState L = runtime.getLuaState();
                    CoronaLua.newEvent(L, EVENT_NAME);

                    L.pushString(type);
                    L.setField(-2, "type");

                    L.pushString(message);
                    L.setField(-2, "message");

                    try {
                        CoronaLua.dispatchEvent(L, fListener, 0);
                    } catch (Exception ex) {
                        Log.d("socket", ex.getMessage());
                    }
                }
            });
        }
    }

    public void dispatchEvent(final String type, final ByteString byteString) {
        if (fListener != CoronaLua.REFNIL) {
            CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {
                    LuaState L = runtime.getLuaState();
                    CoronaLua.newEvent(L, EVENT_NAME);

                    // toByteArray gives signed Java bytes, which are turned into Lua integers
                    // below.
                    byte[] data = byteString.toByteArray();
                    int len = data.length;
                    int[] decode = new int[len];

                    // convert signed bytes to unsigned values 0..255
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] < 0) {
                            // 256 plus the signed byte, so -1 becomes 255 and -128 becomes 128.
                            decode[i] = 256 + data[i];
                        } else {
                            decode[i] = data[i];
                        }
                    }
                    // A 1-based Lua array, so bytes 0x01 0xFF become {1, 255}.
                    L.newTable();
                    for (int i = 0; i < len; i++) {
                        L.pushInteger(decode[i]);
                        L.rawSet(-2, i + 1);
                    }

                    // Popping the array into the field leaves the event table on top again for the
                    // fields that follow.
                    L.setField(-2, "data");
                    L.pushString("binary");
                    L.setField(-2, "msgType");

                    L.pushString(type);
                    L.setField(-2, "type");

                    try {
                        CoronaLua.dispatchEvent(L, fListener, 0);
                    } catch (Exception ex) {
                        Log.d("socket", ex.getMessage());
                    }
                }
            });
        }
    }


    public void onOpen(WebSocket webSocket, Response response) {
        Log.d("socket", "onOpen");
        // The message is the HTTP reason phrase of the upgrade response.
        dispatchEvent("onOpen", response.message());
    }

    public void onMessage(WebSocket webSocket, String text) {
        Log.d("socket", "onMessage");
        dispatchEvent("onMessage", text);
    }

    /**
     * Binary frames go to the ByteString overload and reach Lua as a byte array, while text frames
     * arrive as a string.
     */
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        dispatchEvent("onMessage", bytes);
    }

    /**
     * Only logs; Lua hears of a close from onClosing.
     */
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Log.d("socket", "onClosing");
        Log.d("socket", reason);
        Log.d("socket", String.valueOf(code));
    }


    public void onClosing(WebSocket webSocket, int code, String reason) {
        Log.d("socket", "onClosing");
        Log.d("socket", reason);
        Log.d("socket", String.valueOf(code));
        // Only the current connection's close is reported. One that create has replaced reports
        // nothing and leaves the new one open.
        if (socket == null || !socket.holds(webSocket)) {
            return;
        }
        // Lua gets the peer's close code, such as 1000, as errorCode.
        dispatchEvent("onClose", reason, code);
        if (socket != null) {
            // close answers the handshake, and destroy then cancels the connection at once and
            // clears it.
            socket.close();
            socket.destroy();
            socket = null;
        }
    }

    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Log.d("socket", "onFailure");
        // A failure on a replaced connection is ignored; with no current socket the error is still
        // reported.
        if (socket != null && !socket.holds(webSocket)) {
            return;
        }
    	// The Throwable is not passed on, so Lua always gets "unknown".
    	dispatchEvent("onError", "unknown");
    	if (socket != null) {
    		// With the reference gone, send and close do nothing until the next create.
    		socket = null;
		}
    }


	// [Lua] create(url, port, listener)
	int create(LuaState L) {

	    // path stays null when argument 1 is not a string; the old connection is then closed and
	    // none is opened.
	    String path = null;
	    if(L.isString(1)) {
	        path = L.checkString(1);
        }

        // checkInteger raises a Lua error for a non-number, before any state has changed.
        int port = L.checkInteger(2);

	    // The listener is replaced only when argument 3 is a listener; otherwise the earlier
	    // reference stays.
	    if (CoronaLua.isListener(L, 3, EVENT_NAME)) {
            CoronaLua.deleteRef(L, fListener);
            fListener = CoronaLua.newRef(L, 3);
        }

	    // An earlier connection is closed before the new one replaces it. Its callbacks still
	    // reach this same object, which ignores its close and failure.
	    if (socket != null) {
			socket.close();
			socket = null;
		}

        if (path != null) {
            socket = new Socket(path, port, this);
        }
		return 0;
	}


	/**
	 * The body of one Lua function, run by its Callback.
	 */
	private interface Listener {
		public abstract int run(LuaState L);
	}

	/**
	 * Adapts a name and a Listener to the NamedJavaFunction that register expects.
	 */
	private class Callback implements NamedJavaFunction {

		String name = null;
		Listener listener = null;

		Callback(String name, Listener listener) {
			this.name = name;
			this.listener = listener;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int invoke(LuaState L) {
			return listener.run(L);
		}

	}


}
