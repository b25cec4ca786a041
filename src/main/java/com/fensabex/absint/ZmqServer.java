/*
 * Base for ZeroMQ servers sharing one context, created at class load and destroyed by destroyCtx.
 */
package com.fensabex.absint;

import org.zeromq.ZContext;

public abstract class ZmqServer implements IAbsintServer {
	public static final ZContext ctx = new ZContext();

	public static void destroyCtx() {
		ctx.destroy();
	}

}
