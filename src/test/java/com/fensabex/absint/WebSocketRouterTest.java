/*
 * Drives a WebSocketRouter with the JDK's HttpClient WebSocket on the browser side. Before each
 * test the router is bound to a fresh loopback port, and the tests then connect Peer listeners and
 * check receiving, per-client replies, broadcast, long frames, ping and close, timeouts and
 * wake-ups, shutdown and unbind. Every socket that connect opens is listed so that stop can abort
 * it.
 */
package com.fensabex.absint;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebSocketRouterTest {

	private static final HttpClient http = HttpClient.newHttpClient();
	private final List<WebSocket> sockets = new ArrayList<>();
	private WebSocketRouter router;
	private int port;
	private String endpoint;

	/** A browser-style peer: it queues every whole binary message, pong and close it gets. */
	private static class Peer implements WebSocket.Listener {
		/**
		 * Holds a byte[] for each binary message, a String for each pong payload and an Integer
		 * for each close status code; next unpacks only the byte arrays.
		 */
		final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
		/**
		 * Collects the parts of a binary message until the part flagged last arrives.
		 */
		private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

		@Override
		public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			parts.writeBytes(bytes);
			if (last) {
				received.add(parts.toByteArray());
				parts.reset();
			}
			// The JDK WebSocket delivers another event only after request, so each handler asks
			// for the next one; onClose does not, since nothing follows a close.
			socket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onPong(WebSocket socket, ByteBuffer message) {
			received.add(StandardCharsets.UTF_8.decode(message).toString());
			socket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
			received.add(statusCode);
			return null;
		}

		Object next() throws Exception {
			Object message = received.poll(5, SECONDS);
			return message instanceof byte[] ? Packer.unpack(ByteBuffer.wrap((byte[]) message)) : message;
		}
	}

	@BeforeClass
	public static void load() {
		Absint.init();
	}

	@Before
	public void bind() throws Exception {
		port = ZmqRouterTest.freePort();
		endpoint = "tcp://127.0.0.1:" + port;
		router = new WebSocketRouter(endpoint);
	}

	@After
	public void stop() {
		sockets.forEach(WebSocket::abort);
		router.close();
	}

	private WebSocket connect(Peer peer) {
		WebSocket socket = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), peer).join();
		sockets.add(socket);
		return socket;
	}

	@Test
	public void answersOneClientAndBroadcastsToAll() throws Exception {
		assertEquals(port, router.getRouterPort());
		Peer a = new Peer(), b = new Peer();
		WebSocket socketA = connect(a), socketB = connect(b);
		socketA.sendBinary(ByteBuffer.wrap(Packer.pack("from a")), true).join();
		AbsintClient fromA = router.recvAsync(5000);
		assertEquals(Map.of("command", "from a"), Packer.unpack(fromA.getData()));
		socketB.sendBinary(ByteBuffer.wrap(Packer.pack("from b")), true).join();
		AbsintClient fromB = router.recv();
		assertEquals(Map.of("command", "from b"), Packer.unpack(fromB.getData()));
		// The two connections get distinct client ids.
		assertFalse(fromA.compareID(fromB));

		// Sending null must put nothing on the wire, because a's next message is expected to be
		// the map below.
		fromA.send(null);
		fromA.packAndSend(Map.of("to", "a"));
		assertEquals(Map.of("to", "a"), a.next());
		router.sendToAll(Packer.pack("all"));
		assertEquals(Map.of("command", "all"), a.next());
		// the broadcast is the first that b gets: the answer to a went to a only
		assertEquals(Map.of("command", "all"), b.next());
	}

	@Test
	public void framesOfEveryLengthAndSplitOverReads() throws Exception {
		Peer peer = new Peer();
		WebSocket socket = connect(peer);
		// A 300-byte payload is past the 125-byte limit for the 7-bit length, and 70000 is past
		// 65535, so RFC 6455 frames them with the 16-bit and the 64-bit extended length.
		for (int length : new int[] { 300, 70000 }) {
			String text = "x".repeat(length);
			socket.sendText("{text: '" + text + "'}", true).join();
			AbsintClient client = router.recvAsync(5000);
			assertEquals(Map.of("text", text), Packer.unpackJson(client.getData()));
			// The echo must come back as a binary message, since Peer queues no text messages and
			// the cast below needs a byte[].
			client.send(client.getData().array());
			byte[] echoed = (byte[]) peer.received.poll(5, SECONDS);
			assertEquals(Map.of("text", text), Packer.unpackJson(ByteBuffer.wrap(echoed)));
		}
	}

	@Test
	public void answersPingAndClose() throws Exception {
		Peer peer = new Peer();
		WebSocket socket = connect(peer);
		socket.sendPing(ByteBuffer.wrap("ping".getBytes())).join();
		// The pong echoes the ping payload, which Peer decodes into a String.
		assertEquals("ping", peer.next());
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		// The router's reply to the close carries status 1000.
		assertEquals(WebSocket.NORMAL_CLOSURE, peer.next());
	}

	@Test
	public void recvAsyncTimesOutAndSignalWakesIt() throws Exception {
		long start = System.currentTimeMillis();
		assertNull(router.recvAsync(200));
		// Checks that the call waited close to the 200 ms, allowing 50 ms of slack.
		assertTrue(System.currentTimeMillis() - start >= 150);
		// signal runs on another thread 100 ms later and wakes recvAsync with a client whose data
		// is null, not with null itself.
		CompletableFuture.delayedExecutor(100, MILLISECONDS).execute(router::signal);
		AbsintClient woken = router.recvAsync(5000);
		assertNotNull(woken);
		assertNull(woken.getData());
	}

	@Test
	public void shutdownTwiceThenANewRouterWorks() throws Exception {
		router.close();
		Absint.shutdown();
		// Read before the second shutdown, to show that the first shutdown already set ctxHandle
		// to 0 and the second one must then cope with a zero handle.
		long afterShutdown = WebSocketRouter.ctxHandle;
		Absint.shutdown();
		router = new WebSocketRouter(endpoint);
		assertEquals(0, afterShutdown);
		assertNotEquals(0, WebSocketRouter.ctxHandle);
		connect(new Peer()).sendBinary(ByteBuffer.wrap(Packer.pack("after")), true).join();
		assertEquals(Map.of("command", "after"), Packer.unpack(router.recvAsync(5000).getData()));
	}

	@Test
	public void unbindRefusesNewConnections() {
		// unbind returns 0 on success; after it, getRouterPort reports -1 and a connect fails with
		// a ConnectException wrapped by join.
		assertEquals(0, router.unbind(endpoint));
		assertEquals(-1, router.getRouterPort());
		CompletionException refused = assertThrows(CompletionException.class, () -> connect(new Peer()));
		assertTrue(refused.getCause() instanceof ConnectException);
	}
}
