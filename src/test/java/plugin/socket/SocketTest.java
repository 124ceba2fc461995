/*
 * Tests the socket plugin against WebSocket servers on 127.0.0.1. The gameserver echo server
 * covers open, send, close, destroy and a second create. An OkHttp MockWebServer covers binary
 * data and a close sent by the server. open launches the game, creates the socket from Lua and
 * waits for the first listener event. The tests then read later events back, each with a type and
 * a message, from the Lua table events.
 */
package plugin.socket;

import static com.norlador.bingodice.AppLauncher.launch;
import static com.norlador.bingodice.AppLauncher.lua;
import static com.norlador.bingodice.AppLauncher.run;
import static com.norlador.bingodice.AppLauncher.runUntil;
import static org.junit.Assert.assertEquals;

import com.norlador.bingodice.GameTest;

import gameserver.EchoServer;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

public class SocketTest extends GameTest {
	private final EchoServer echo;

	public SocketTest() throws IOException {
		// Port 0 lets the system pick a free port, read back with getPort; each test instance has
		// its own server, shut down after the test.
		echo = new EchoServer(0);
	}

	@After
	public void stopServer() throws IOException {
		echo.shutdown();
	}

	private static String event(int index) {
		// tostring turns a nil message into 'nil' instead of raising on concatenation.
		return lua("local e = events[" + index + "] return e.type .. ' ' .. tostring(e.message)").tojstring();
	}

	private static void open(int port) throws Exception {
		launch(null);
		lua("socket = require 'plugin.socket' socket.create('ws://127.0.0.1', " + port + ", listener)");
		runUntil("#events > 0");
	}

	@Test
	public void createOpensTheSocket() throws Exception {
		open(echo.getPort());

		assertEquals("pluginlibraryevent onOpen", lua("return events[1].name .. ' ' .. events[1].type").tojstring());
	}

	@Test
	public void createWhereNothingListensGivesAnError() throws Exception {
		int port;
		// The ServerSocket is closed once its port is read, leaving a port with nothing listening.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		open(port);

		assertEquals("onError unknown", event(1));
	}

	@Test
	public void sendSendsTheCharactersAndTheEchoComesBack() throws Exception {
		open(echo.getPort());
		// 'not an array' must bring nothing back; '[72,105]' is an array of character codes sent
		// as the text 'Hi'.
		lua("socket.send('not an array') socket.send('[72,105]')");
		runUntil("#events > 1");
		// run(200) waits out any extra event, so the count of 2 shows the bad input produced none.
		run(200);

		assertEquals("onMessage Hi", event(2));
		assertEquals(2, lua("return #events").toint());
	}

	@Test
	public void aSecondCreateKeepsTheNewConnectionWhenTheOldOneCloses() throws Exception {
		open(echo.getPort());
		// The second create uses the same listener; its onOpen message is the reason phrase of the
		// HTTP 101 upgrade.
		lua("socket.create('ws://127.0.0.1', " + echo.getPort() + ", listener)");
		runUntil("#events > 1");
		// run(300) lets the old connection close before sending, so the echo must come over the
		// new one.
		run(300);
		lua("socket.send('[72,105]')");
		runUntil("#events > 2");

		assertEquals("onOpen Switching Protocols", event(2));
		assertEquals("onMessage Hi", event(3));
	}

	@Test
	public void closeGivesTheCloseReasonAndCode() throws Exception {
		open(echo.getPort());
		lua("socket.close()");
		runUntil("#events > 1");

		// The close reason is empty, which leaves two spaces before the code 1000.
		assertEquals("onClose  1000", event(2) + " " + lua("return events[2].errorCode").toint());
	}

	@Test
	public void destroyDropsTheSocketAndTheListener() throws Exception {
		open(echo.getPort());
		// After destroy, neither send nor a create with a nil listener may add an event, so only
		// the first onOpen stays.
		lua("socket.destroy() socket.send('[72,105]') socket.create('ws://127.0.0.1', " + echo.getPort() + ", nil)");
		run(300);

		assertEquals(1, lua("return #events").toint());
	}

	@Test
	public void theServersBinaryMessageAndCloseReachLua() throws Exception {
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
			@Override
			public void onOpen(WebSocket webSocket, okhttp3.Response response) {
				// The first byte is above 127 and would read as negative if taken as signed; Lua
				// must receive 255.
				webSocket.send(ByteString.of((byte) 0xFF, (byte) 0, (byte) 72));
				// Close code 4000 and reason 'bye' arrive as event 3, after the binary message as
				// event 2.
				webSocket.close(4000, "bye");
			}
		}));
		server.start();
		try {
			open(server.getPort());
			runUntil("#events > 2");
		} finally {
			// Shut down in finally so a failed wait does not leave the server running.
			server.shutdown();
		}

		assertEquals("onMessage binary 255,0,72", lua("local e = events[2]"
				+ " return e.type .. ' ' .. e.msgType .. ' ' .. table.concat(e.data, ',')").tojstring());
		assertEquals("onClose bye 4000", event(3) + " " + lua("return events[3].errorCode").toint());
	}
}
