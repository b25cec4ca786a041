/*
 * Base for a connected peer. It keeps the peer's identity bytes and the last received payload, and
 * sends back through the owning server, addressed by that identity.
 */
package com.fensabex.absint;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class AbsintClient implements IAbsintClient {

	private byte[] id;
	private ByteBuffer data;
	private final IAbsintServer server;
	
	public AbsintClient(byte[]_id, IAbsintServer _server) {
		id = _id;
		server = _server;
	}

	public void setData(ByteBuffer _msg) {
		data = _msg;
	}

	public ByteBuffer getData() {
		return data;
	}

	public void releaseData() {
		setData(null);
	}

	public void packAndSend(Object obj) {
		send(Packer.pack(obj));
	}
	
	public byte[] getID() {
		return id;
	}
	
	public void setID(byte[]_id) {
		id = _id;
	}
	
	@Override
	public boolean compareID(AbsintClient _client) {
		return Arrays.equals(id, _client.getID());
	}

	@Override
	public String getIdAsString() {
		// Decodes the id with the platform default charset, so non-text ids may not round-trip.
		return new String(id);
	}
	
	@Override
	public void send(byte[] msg) {
		server.send(msg, getID());
	}
}
