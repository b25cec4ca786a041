/*
 * Serves ZeroMQ peers through one ROUTER socket created from the shared ZmqServer context. bind
 * replaces the socket when the endpoint changes, and close discards it. Messages use the envelope
 * identity, empty delimiter, payload. send writes all three frames, while recv also accepts a
 * two-frame message whose second frame is the payload. recvAsync polls for input before calling
 * recv.
 */
package com.fensabex.absint;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;
import org.zeromq.ZMsg;

/**
 * Server using a ZeroMQ ROUTER socket.
 */
public class ZmqRouter extends ZmqServer {

	private ZMQ.Socket router;
	private ZMQ.PollItem pollItemsIn[];
	private ZMQ.PollItem pollItemsOut[];
	private String endpoint;

	public ZmqRouter() throws ZMQException {
		this(null);
	}

	/**
	 * With a null endpoint no socket exists, so send and recv throw until a bind succeeds.
	 */
	public ZmqRouter(String _endpoint) throws ZMQException {
		bind(_endpoint);
	}

	
	@Override
	public int bind(String _endpoint) {
		if (_endpoint == null) {
			return -1;
		}
		if (router != null) {
			// Rebinding to the current endpoint keeps the existing socket and returns 0.
			if (endpoint != null && endpoint.equals(_endpoint)) {
				return 0;
			}
			unbindRouter();
		}
		endpoint = _endpoint;
		try {
			router = ctx.createSocket(ZMQ.ROUTER);
			// A linger of 0 drops unsent messages when the socket closes.
			router.setLinger(0L);
			router.bind(endpoint);
			pollItemsIn = new ZMQ.PollItem[]{new ZMQ.PollItem(router, ZMQ.Poller.POLLIN)};
			pollItemsOut = new ZMQ.PollItem[]{new ZMQ.PollItem(router, ZMQ.Poller.POLLOUT)};
		} catch (ZMQException e) {
			e.printStackTrace();
			// On a bind failure the new socket is closed and the poll items cleared, so recvAsync
			// returns null.
			unbindRouter();
			return -1;
		}
		return 0;
	}
	
	private void unbindRouter() {
		if (router != null) {
			try {
				router.close();
			} catch (ZMQException e) {
				e.printStackTrace();
			}
			router = null;
		}
		pollItemsIn = null;
		pollItemsOut = null;
	}

	@Override
	public void sendToAll(byte[] msgData) {
		throw new RuntimeException("sendToAll(byte[] msgData): not implemented");
	}

	@Override
	public int send(byte[] msgData, byte[] _id) {
		if (router == null) {
			throw new RuntimeException("ZmqRouter has not socket");
		}
		// Frames go out as identity, empty delimiter, then payload, each flagged to continue
		// except the last.
		if (!router.send(_id, ZMQ.SNDMORE)) {
			if (Absint.bVerbose){
				Logger.getRootLogger().error("error sending client id");
			}
			return -1;
		}
		if (!router.sendMore("")) {
			if (Absint.bVerbose){
				Logger.getRootLogger().error("error sending to client");
			}
			return -1;
		}
		if (!router.send(msgData, 0)) {
			if (Absint.bVerbose){
				Logger.getRootLogger().error("error sending message");
			}
			return -1;
		}
		return 0;
	}

	@Override
	public void close() {
		unbindRouter();
	}

	@Override
	public AbsintClient recv() {
		if (router == null) {
			throw new RuntimeException("ZmqRouter has no socket");
		}
		ZmqClient client = null;
		// This blocks until a message arrives. If the receive is interrupted, msg is null and so is
		// the client.
		ZMsg msg = ZMsg.recvMsg(router);
		if (msg == null) {
			return null;
		}
		ZFrame id = msg.pop();
		ZFrame empty = msg.pop();
		ZFrame content = null;
		// If the second frame has more behind it, it is the delimiter and the third frame is the
		// payload. Otherwise a nonempty second frame is itself the payload.
		if (empty.hasMore()) {
			content = msg.pop();
		} else if (empty.getData().length > 0) {
			content = empty;
		}
		// With no payload frame, no client is made and null is returned.
		if (content != null) {
			client = new ZmqClient(id, this);
			if (content.hasData()) {
				client.setData(ByteBuffer.wrap(content.getData()));
			}
			content.destroy();
		}
		msg.destroy();
		id.destroy();
		empty.destroy();
		return client;
	}
	
	
	@Override
	public AbsintClient recvAsync(int timeout){
		if (pollItemsIn == null) {
			return null;
		}
		AbsintClient client = null;
		
		ZMQ.poll(pollItemsIn, timeout);
		if (pollItemsIn[0].isReadable()) {
			client = recv();
		}
		
		return client;
	}

}
