/*
 * Peer of ZmqRouter, identified by the data of the received identity frame.
 */
package com.fensabex.absint;

import org.zeromq.ZFrame;

public class ZmqClient extends AbsintClient {

	public ZmqClient(ZFrame _id, ZmqServer _server) {
		super(_id.getData(), _server);
	}
}
