/*
 * Holds one OkHttp WebSocket. The constructor connects right away, send turns a JSON array of
 * character codes into a text frame, close starts a normal close and destroy cancels the
 * connection. holds lets the listener tell the current connection from a replaced one. Once the
 * connection is cleared, send and close return false.
 */
package plugin.socket;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;

public class Socket {
    private WebSocket socket = null;
    Socket(String path, int port, WebSocketListener webSocketListener) {
        create(path, port, webSocketListener);
    }
    public void create(String path, int port, WebSocketListener webSocketListener) {
        Log.d("socket", "ON Create");
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder().url(path + ":" + port).build();
        // newWebSocket starts connecting asynchronously, and events go to the listener given here.
        socket = client.newWebSocket(request, webSocketListener);
        // The connect is already queued, so shutting the executor down stops new calls on this
        // client but not that one.
        client.dispatcher().executorService().shutdown();
    }

    /** Whether this socket's connection is the given one. */
    boolean holds(WebSocket webSocket) {
        return socket == webSocket;
    }

    public Boolean send(String data) {
        try {
            // Each element is taken as a character code, so "[72,105]" sends "Hi"; input that is
            // not a JSON array of numbers is logged and returns false.
            JSONArray array = new JSONArray(data);
            String msg = "";
            for(int i = 0; i < array.length(); i++) {
                msg += (char)array.getInt(i);
            }
            if (socket != null) {
                return socket.send(msg);
            }
        } catch (Exception ex) {
            Log.d("socket", ex.getMessage());
        }
        return false;
    }

    public Boolean close() {
        if (socket != null) {
            Log.d("socket", "ON close callded");
            // 1000 is the WebSocket code for a normal closure, and the null means no reason is
            // sent.
            return socket.close(1000, null);
        }
        return false;
    }

    public void destroy() {
        if (socket != null) {
            Log.d("socket", "on destroy called");
            // cancel drops the connection without a close handshake.
            socket.cancel();
            socket = null;
        }
    }
}
