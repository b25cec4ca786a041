/*
 * Peer of WebSocketRouter whose identity bytes are read from a native frame handle at
 * construction, before recv destroys that frame.
 */
package com.fensabex.absint;

import com.fensabex.zwssock.JzwssockLibrary;

public class WebSocketClient extends AbsintClient {

	public WebSocketClient(long _zframeId, WebSocketRouter _server) {
		super(getIdAsBytes(_zframeId), _server);
	}
	
	public static byte[] getIdAsBytes(long _zframeId) {
		return JzwssockLibrary.zframeData(_zframeId);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
}
