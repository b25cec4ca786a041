package com.fensabex.zwssock;

import com.fensabex.absint.Absint;

import org.apache.log4j.Logger;

/**
 * Loads the native libraries that jzwssock links against, so that jzwssock itself can be loaded.
 */
public class ZmqNativeLibs {

	public static void loadLibs() {
		// Order matters: czmq links against zmq. A failure is only reported, so the next library
		// is still tried.
		for (String lib : new String[] { "zmq", "czmq" }) {
			try {
				System.loadLibrary(lib);
				if (Absint.bVerbose)
					Logger.getRootLogger().info(lib + " loaded");
			} catch (UnsatisfiedLinkError | SecurityException e) {
				e.printStackTrace();
				if (Absint.bVerbose)
					Logger.getRootLogger().trace("could not load " + lib + ": ", e);
			}
		}
	}
}
