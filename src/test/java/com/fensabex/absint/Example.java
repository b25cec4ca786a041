package com.fensabex.absint;

import java.io.IOException;
import java.util.Map;

import org.zeromq.ZMQException;

/**
 * The library's one short example, doing a user's program's part: it echoes every MsgPack message
 * from ZeroMQ and WebSocket clients back to its sender, and sends one whose command is "broadcast"
 * to every WebSocket client, until Ctrl-C. Arguments: the ZeroMQ and the WebSocket endpoint.
 */
public class Example {

	public static void main(String[] args) {
		Absint.init();
		ZmqRouter zmq = new ZmqRouter(args.length > 0 ? args[0] : "tcp://127.0.0.1:5570");
		WebSocketRouter webSocket = new WebSocketRouter(args.length > 1 ? args[1] : "tcp://127.0.0.1:8090");
		System.out.println("absint " + Absint.absintVersionString + ", WebSocket port " + webSocket.getRouterPort());
		try {
			while (!Absint.isInterrupted()) {
				// Both receives time out after 100 ms, so neither router starves the other and
				// Ctrl-C is seen within about 200 ms.
				answer(zmq.recvAsync(100), webSocket);
				answer(webSocket.recvAsync(100), webSocket);
			}
		} catch (ZMQException e) {
			// the WebSocket poller ends on Ctrl-C
		}
		// Routers are closed before shutdown, which destroys the shared context.
		zmq.close();
		webSocket.close();
		Absint.shutdown();
	}

	private static void answer(AbsintClient client, WebSocketRouter webSocket) {
		// A null client is a timeout. A client with null data comes from a signal wake-up.
		if (client == null || client.getData() == null) {
			return;
		}
		try {
			Object message = Packer.unpack(client.getData());
			System.out.println("received " + message);
			// A broadcast goes to WebSocket clients only, even when it came in over ZeroMQ.
			if (message instanceof Map && "broadcast".equals(((Map<?, ?>) message).get("command"))) {
				webSocket.sendToAll(Packer.pack(message));
			} else {
				client.packAndSend(message);
			}
		} catch (IOException e) {
			System.out.println("not MsgPack: " + e.getMessage());
		}
	}
}
