/*
 * Exercises ZmqRouter against DEALER sockets from a separate ZContext, each with a fixed identity
 * so that the router's client ids are predictable. The routers made through router() and the peer
 * context are closed after each test, and freePort and freeEndpoint also serve the other test
 * classes. The tests cover per-client replies, envelopes with and without the delimiter, timeouts,
 * rebinding, sending after close, and the shared context coming back after shutdown.
 */
package com.fensabex.absint;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class ZmqRouterTest {

	private final ZContext peers = new ZContext();
	private final List<ZmqRouter> routers = new ArrayList<>();

	@After
	public void stop() {
		routers.forEach(ZmqRouter::close);
		peers.destroy();
	}

	static int freePort() throws IOException {
		// Port 0 asks the OS for a free loopback port, which is released when the socket closes
		// and then handed to the caller.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	static String freeEndpoint() throws IOException {
		return "tcp://127.0.0.1:" + freePort();
	}

	private ZmqRouter router(String endpoint) {
		ZmqRouter router = new ZmqRouter(endpoint);
		routers.add(router);
		return router;
	}

	private ZMQ.Socket dealer(String endpoint, String id) {
		ZMQ.Socket dealer = peers.createSocket(ZMQ.DEALER);
		// A fixed identity makes the router see this peer as "A" or "B".
		dealer.setIdentity(id.getBytes());
		dealer.setReceiveTimeOut(2000);
		dealer.connect(endpoint);
		return dealer;
	}

	private static void sendFrom(ZMQ.Socket dealer, String command) {
		// Sends an empty delimiter frame before the payload, the same envelope that a REQ socket
		// would produce.
		dealer.sendMore("");
		dealer.send(Packer.pack(command), 0);
	}

	private static Object unpack(byte[] data) throws IOException {
		return Packer.unpack(ByteBuffer.wrap(data));
	}

	@Test
	public void answersOnlyTheClientThatSent() throws Exception {
		String endpoint = freeEndpoint();
		ZmqRouter router = router(endpoint);
		ZMQ.Socket a = dealer(endpoint, "A");
		ZMQ.Socket b = dealer(endpoint, "B");

		sendFrom(a, "hello");
		AbsintClient fromA = router.recvAsync(2000);
		assertEquals("A", fromA.getIdAsString());
		assertEquals(Map.of("command", "hello"), Packer.unpack(fromA.getData()));
		sendFrom(b, "other");
		assertFalse(fromA.compareID(router.recv()));
		sendFrom(a, "again");
		assertTrue(fromA.compareID(router.recv()));

		fromA.packAndSend(Map.of("answer", 1));
		// The reply comes back with the empty delimiter first, then the payload.
		assertEquals("", a.recvStr());
		assertEquals(Map.of("answer", 1), unpack(a.recv()));
		// The timeout is cut to 200 ms so that the null showing b got nothing arrives quickly.
		b.setReceiveTimeOut(200);
		assertNull(b.recv());
	}

	@Test
	public void envelopeWithoutDelimiterOrPayload() throws Exception {
		String endpoint = freeEndpoint();
		ZmqRouter router = router(endpoint);
		ZMQ.Socket a = dealer(endpoint, "A");
		// With no delimiter, the router still takes the single frame as the payload.
		a.send(Packer.pack("bare"), 0);
		assertEquals(Map.of("command", "bare"), Packer.unpack(router.recvAsync(2000).getData()));
		a.send("");
		// An empty frame on its own carries no payload, so recvAsync gives null.
		assertNull(router.recvAsync(2000));
	}

	@Test
	public void recvAsyncTimesOutWithNull() throws Exception {
		ZmqRouter router = router(freeEndpoint());
		long start = System.currentTimeMillis();
		assertNull(router.recvAsync(200));
		assertTrue(System.currentTimeMillis() - start >= 150);
	}

	@Test
	public void rebindMovesToTheNewEndpoint() throws Exception {
		ZmqRouter router = router(freeEndpoint());
		String endpoint = freeEndpoint();
		assertEquals(0, router.bind(endpoint));
		// a second router can't take the endpoint
		assertEquals(-1, router(null).bind(endpoint));
		sendFrom(dealer(endpoint, "A"), "moved");
		assertEquals(Map.of("command", "moved"), Packer.unpack(router.recvAsync(2000).getData()));
	}

	@Test
	public void closedRouterCannotSendAndSendToAllIsNotImplemented() throws Exception {
		ZmqRouter router = router(freeEndpoint());
		assertThrows(RuntimeException.class, () -> router.sendToAll(new byte[] { 1 }));
		router.close();
		assertThrows(RuntimeException.class, () -> router.send(new byte[] { 1 }, "A".getBytes()));
		assertNull(router.recvAsync(10));
	}

	@Test
	public void shutdownDestroysTheSharedContext() throws Exception {
		router(freeEndpoint());
		Absint.shutdown();
		// After shutdown the shared ZmqServer context holds no sockets, yet a router made
		// afterwards binds and receives.
		assertTrue(ZmqServer.ctx.getSockets().isEmpty());
		// the context comes back on the next use
		String endpoint = freeEndpoint();
		ZmqRouter router = router(endpoint);
		sendFrom(dealer(endpoint, "A"), "after");
		assertEquals(Map.of("command", "after"), Packer.unpack(router.recvAsync(2000).getData()));
	}
}
