/*
 * Stand-in for the game's WebSocket server, which can't be had here: a small echo server on
 * OkHttp's mockwebserver, on this machine's loopback address. It sends back each text and binary
 * message it gets, and answers a close with a close.
 */
package gameserver;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class EchoServer extends WebSocketListener {
	private final MockWebServer server = new MockWebServer();

	/** Port 0 takes any free port. */
	public EchoServer(int port) throws IOException {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				return new MockResponse().withWebSocketUpgrade(EchoServer.this);
			}
		});
		server.start(InetAddress.getLoopbackAddress(), port);
	}

	public int getPort() {
		return server.getPort();
	}

	public void shutdown() throws IOException {
		server.shutdown();
	}

	@Override
	public void onMessage(WebSocket webSocket, String text) {
		System.out.println("echo server got: " + text);
		webSocket.send(text);
	}

	@Override
	public void onMessage(WebSocket webSocket, ByteString bytes) {
		System.out.println("echo server got: " + bytes.hex());
		webSocket.send(bytes);
	}

	@Override
	public void onClosing(WebSocket webSocket, int code, String reason) {
		webSocket.close(code, reason);
	}
}
