/*
 * Holds library-wide state, the verbose flag and the build version, both set once in a static
 * initializer that also initializes the native web socket library. Calling the empty init() only
 * forces that initializer to run. shutdown() destroys the shared ZeroMQ and web socket contexts.
 */
package com.fensabex.absint;

import com.fensabex.zwssock.JzwssockLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Absint {

	public static String absintVersionString = "no version";
	
	public static boolean bVerbose = false;
		
	static {
		Logger.getRootLogger().debug("initializing Absint");
				
		/* 
		 * if -DabsintVerboseLogging=true or -Dabsint.verbose=true verbose logging will be turned on 
		 */	
		if (System.getProperty("absintVerboseLogging", "false").equals("true")) {
			Logger.getRootLogger().info("turn on verbose absint logging");
			bVerbose = true;
		}
		if (System.getProperty("absint.verbose", "false").equals("true")) {
			Logger.getRootLogger().info("turn on verbose absint logging");
			bVerbose = true;			
		}
		
		Properties prop = new Properties();
		// The name is resolved relative to this class's package. If the resource is absent the
		// stream is null and the version keeps its default; if the version key is missing the
		// version becomes null.
		try (InputStream inputStream = Absint.class.getResourceAsStream("build-info.properties")) {
			if (inputStream != null) {
				prop.load(inputStream);				
				absintVersionString = prop.getProperty("version"); 
				Logger.getRootLogger().info("Absint Version: "+absintVersionString);
			}
			
		} catch (IOException e) {
			if (Absint.bVerbose) { 
				Logger.getRootLogger().trace("IOException: ", e);
			}
		}
		
		JzwssockLibrary.init();
	}

	public static void init() {
		
	}

	public static boolean isInterrupted() {
		return JzwssockLibrary.isInterrupted() != 0;
	}
	
	public static void shutdown() {
		ZmqServer.destroyCtx();
		WebSocketRouter.destroyCtx();
	}
	
}
