/*
 * Loads a native library and exposes its context, websocket router, socket, message, frame and
 * poller operations as static native methods. Native objects cross the boundary as long handles:
 * create calls such as ctxNew, zwssockNewRouter, zsockNew, zmsgNew, zframeNew and zpollerNew
 * return a handle, and the other calls take it as their first argument. init must run before any
 * native method, because calling a native method whose library is not loaded throws
 * UnsatisfiedLinkError.
 */
package com.fensabex.zwssock;

import com.fensabex.absint.Absint;

import org.apache.log4j.Logger;

public class JzwssockLibrary {
	/**
	 * Values for the flags argument of zframeSend; each is a distinct bit, so they can be OR-ed
	 * together, for example ZFRAME_MORE | ZFRAME_DONTWAIT gives 5.
	 */
	public static final int ZFRAME_MORE = 1;
	public static final int ZFRAME_REUSE = 2;
	public static final int ZFRAME_DONTWAIT = 4;

	/**
	 * Loads the libraries from ZmqNativeLibs first, then jzwssock. System.loadLibrary maps the
	 * plain name to a platform file name, such as libjzwssock.so or jzwssock.dll, and searches
	 * java.library.path for it.
	 */
	public static void init() {
		ZmqNativeLibs.loadLibs();
		try {
			if (Absint.bVerbose)
				Logger.getRootLogger().info("trying to load jzwssock");
			System.loadLibrary("jzwssock");
			if (Absint.bVerbose)
				Logger.getRootLogger().info("jzwssock loaded");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			if (Absint.bVerbose)
				Logger.getRootLogger().trace("UnsatisfiedLinkError: ", e);
		} catch (SecurityException e) {
			e.printStackTrace();
			if (Absint.bVerbose)
				Logger.getRootLogger().trace("SecurityException: ", e);
		} catch (NullPointerException e) {
			e.printStackTrace();
			if (Absint.bVerbose)
				Logger.getRootLogger().trace("NullPointerException: ", e);
		}
	}
	// zctx
	public static native long ctxNew();

	public static native void ctxDestroy(long ctximpl);

	// JzwssockImp
	public static native long zwssockNewRouter(long zctximpl);

	public static native int zwssockBind(long zwssockImpl, String bindTo);

	public static native int zwssockUnbind(long zwssockImpl, String bindTo);

	public static native long zwssockRecv(long zwssockImpl);

	public static native long zwssockGetDataScoket(long zwssockImpl);

	public static native int zwssockSignal(long zwssockImpl);
	
	public static native void zwssockDestroy(long zwssockImpl);

	public static native int zwssockSend(long zwssockImpl, long zmsgImpl);
	
	/**
	 * Takes no handle, so the state it reports is not tied to any one socket.
	 */
	public static native int isInterrupted();
	
	// zsock
	public static native long zsockNew(int type);

	public static native void zsockDestroy(long zsockImpl);

	public static native long zsockNewPub(String endpoint);

	public static native long zsockNewSub(String endpoint);

	public static native long zsockNewReq(String endpoint);

	public static native long zsockNewRep(String endpoint);

	public static native long zsockNewDealer(String endpoint);

	public static native long zsockNewRouter(String endpoint);

	public static native long zsockNewPush(String endpoint);

	public static native long zsockNewPull(String endpoint);

	public static native long zsockNewXPub(String endpoint);

	public static native long zsockNewXSub(String endpoint);

	public static native long zsockNewPair(String endpoint);

	public static native long zsockNewStream(String endpoint);

	public static native int zsockBind(long zsockImpl, String bindTo);

	public static native int zsockUnbind(long zsockImpl, String bindTo);

	public static native int zsockConnect(long zsockImpl, String connectTo);

	public static native int zsockDisconnect(long zsockImpl, String disconnectFrom);

	// zmsg
	public static native long zmsgNew();

	public static native void zmsgDestroy(long zmsgImpl);

	public static native long zmsgRecv(long zsockImpl);

	/**
	 * Argument order is message first, then socket.
	 */
	public static native long zmsgSend(long zmsgImpl, long zsockImpl);

	public static native long zmsgPop(long zmsgImpl);

	public static native long zmsgSize(long zmsgImpl);

	public static native int zmsgPrepend(long zmsgImpl, long zframeImpl);

	public static native int zmsgAppend(long zmsgImpl, long zframeImpl);

	public static native int zmsgPushmem(long zmsgImpl, byte data[]);

	public static native int zmsgAddmem(long zmsgImpl, byte data[]);

	public static native int zmsgPushStr(long zmsgImpl, String data);

	public static native int zmsgAddStr(long zmsgImpl, String data);

	public static native boolean zmsgIs(long zmsgImpl);
	// zframe
	public static native long zframeNew(byte[] data);

	public static native long zframeNewEmpty();
	
	public static native void zframeDestroy(long zframeImpl);

	/**
	 * flags takes a combination of the ZFRAME_ constants declared above.
	 */
	public static native int zframeSend(long zframeImpl, long zsockImpl,int flags);

	public static native long zframeSize(long zframeImpl);

	public static native byte[] zframeData(long zframeImpl);

	public static native int zframeMore(long zframeImpl);

	public static native void zframeSetMore(long zframeImpl, int more);

	public static native boolean zframeIs(long zframeImpl);

	//zpoller
	public static native long zpollerNewEmpty();
	/**
	 * The extra readers arrive as an Object array, so long handles passed here are boxed to Long
	 * before reaching native code.
	 */
	public static native long zpollerNew(long reader, Object ... readers);
	
	public static native void zpollerDestroy(long zpollerImpl);
	
	public static native int zpollerAdd(long zpollerImpl,long zpollable);
	
	public static native int zpollerRemove(long zpollerImpl,long zpollable);
	
	public static native long zpollerWait(long zpollerImpl,int timeout);
	
	public static native boolean zpollerExpired(long zpollerImpl);
	
	public static native boolean zpollerTerminated(long zpollerImpl);
	
}
