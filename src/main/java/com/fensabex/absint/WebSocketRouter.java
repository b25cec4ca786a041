/*
 * Serves web socket peers through native handles. One context is shared by all instances; the
 * first router creates it and destroyCtx destroys it. Each instance also holds its own router,
 * data socket and poller handles. Messages have two frames, the peer identity followed by the
 * payload: send builds them and recv takes them apart into a WebSocketClient. close releases the
 * router handle, but the poller is destroyed only at finalization.
 */
package com.fensabex.absint;

import com.fensabex.zwssock.JzwssockLibrary;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.zeromq.ZMQException;

/**
 * Router server on top of the native jzwssock web socket library.
 */
public class WebSocketRouter implements IAbsintServer {
	
	public static long ctxHandle=0;
	private long routerHandle;
	private long routerDataSocketHandle;
	private long pollerHandle;

	public static void destroyCtx() {
		if(ctxHandle != 0) {
			JzwssockLibrary.ctxDestroy(ctxHandle);
			ctxHandle = 0;
		}
	}

	/**
	 * Port from the last successful bind, or -1 when unbound.
	 */
	private int routerPort = -1;

	public WebSocketRouter() {
		this(null);
	}

	public WebSocketRouter(String endpoint) {
		if(ctxHandle == 0) {
			ctxHandle = JzwssockLibrary.ctxNew();
		}
		routerHandle = JzwssockLibrary.zwssockNewRouter(ctxHandle);
		routerDataSocketHandle = JzwssockLibrary.zwssockGetDataScoket(routerHandle);
		// A null endpoint skips binding, leaving the port at -1 until bind is called.
		bind(endpoint);
		pollerHandle = JzwssockLibrary.zpollerNewEmpty();
		int res = JzwssockLibrary.zpollerAdd(pollerHandle, routerDataSocketHandle);
		if (res != 0) {
			Logger.getRootLogger().error("error adding socket to poller");
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		JzwssockLibrary.zpollerDestroy(pollerHandle);
		super.finalize();
	}

	/**
	 * Returns the bound port on success and -1 on failure. With a null endpoint it returns the
	 * current port unchanged.
	 */
	@Override
	public int bind(String endpoint) {
		if (endpoint != null) {
			int rc = JzwssockLibrary.zwssockBind(routerHandle, endpoint);
			if (rc < 0) {
				if (Absint.bVerbose)
					Logger.getRootLogger().error("could not bind to: " + endpoint);
				return -1;
			} else {
				routerPort = rc;
			}
		}
		return routerPort;
	}

	/**
	 * Resets the port to -1 even if unbinding failed. Returns the native result, or 0 for a null
	 * endpoint.
	 */
	public int unbind(String endpoint) {
		int rc = 0;
		if (endpoint != null) {
			rc = JzwssockLibrary.zwssockUnbind(routerHandle, endpoint);
			if (rc < 0) {
				if (Absint.bVerbose) {
					Logger.getRootLogger().error("could not unbind from: " + endpoint);
				}
			}
			routerPort = -1;
		} 
		return rc;
	}

	@Override
	public void close() {
		JzwssockLibrary.zpollerRemove(pollerHandle, routerDataSocketHandle);
		JzwssockLibrary.zwssockDestroy(routerHandle);
		routerHandle = 0;
	}
	
	@Override
	public void sendToAll(byte[] msgData) {
		send(msgData, "-1".getBytes());
	}
	
	@Override
	public int send(byte[] msgData, byte[] id) {
		
		/* First frame in each message is the peer identity */
		long zframeTheID = JzwssockLibrary.zframeNew(id);
		long zmsg = JzwssockLibrary.zmsgNew();
		// The identity must be the first frame; if prepending fails, the nonzero code is returned
		// at once.
		int result = JzwssockLibrary.zmsgPrepend(zmsg, zframeTheID);
		if (result != 0) {
			if (Absint.bVerbose) {
				Logger.getRootLogger().error("error prepending id");
			}
			return result;
		}

		// A failure to add the payload is only logged, and the message is still sent.
		result = JzwssockLibrary.zmsgAddmem(zmsg, msgData);
		if (result != 0) {
			if (Absint.bVerbose) {
				Logger.getRootLogger().error("error appending data");
			}
				
		}
		
		result = JzwssockLibrary.zwssockSend(routerHandle, zmsg);
		if (result != 0) {
			if (Absint.bVerbose) {
				Logger.getRootLogger().error("error sending message");
			}
		}
		return result;
	}

	@Override
	public AbsintClient recv() {
		WebSocketClient client = null;
		

		long zmsg = JzwssockLibrary.zwssockRecv(routerHandle);
		if (zmsg == 0) {
			return null;
		}

		// The first frame holds the peer id; the client reads its bytes before the frame is
		// destroyed.
		long clientid = JzwssockLibrary.zmsgPop(zmsg);		
		client = new WebSocketClient(clientid, this);
		JzwssockLibrary.zframeDestroy(clientid);
		
		// If only the id frame arrived, the client is returned without data.
		long msgSize = JzwssockLibrary.zmsgSize(zmsg);
		
		if(msgSize > 0) {
			
			long msgFrame = JzwssockLibrary.zmsgPop(zmsg);

			if (msgFrame != 0) {
				byte[] dataBytes = JzwssockLibrary.zframeData(msgFrame);
				// An empty payload frame leaves the client's data null.
				if (dataBytes.length > 0) {
					client.setData(ByteBuffer.wrap(dataBytes));
				} else {
					if (Absint.bVerbose) {
						Logger.getRootLogger().error("no bytes from frame");
					}	
				}
				
				JzwssockLibrary.zframeDestroy(msgFrame);

			} else {	
				if (Absint.bVerbose) {
					Logger.getRootLogger().error("no messageframe");
				}
				return null;
			}
		}
		JzwssockLibrary.zmsgDestroy(zmsg);

		return client;
	}
	
	/**
	 * Returns null on timeout or when no socket is ready. Throws ZMQException instead of reading
	 * when the poller reports termination.
	 */
	@Override
	public AbsintClient recvAsync(int timeout) throws ZMQException {
		AbsintClient client = null;
		
		long sock = JzwssockLibrary.zpollerWait(pollerHandle, timeout);
		
		boolean pollerExpired = JzwssockLibrary.zpollerExpired(pollerHandle);
		boolean pollerTerminated = JzwssockLibrary.zpollerTerminated(pollerHandle);
		
		
		if (sock != 0 && !pollerExpired && !pollerTerminated) {
			client = recv();
		}

		if (pollerTerminated) {
			throw new ZMQException("jzwssock zpoller terminated", -1);
		}

		return client;
	}

	public int getRouterPort() {
		return routerPort;
	}
	public int signal() {
		return JzwssockLibrary.zwssockSignal(routerHandle);
	}
}
