// Stand-in for the SAP Java Connector API: handler factories
package com.sap.conn.jco.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultServerHandlerFactory {

	/** Handlers by function name, and a generic handler for functions without their own. */
	public static class FunctionHandlerFactory implements JCoServerFunctionHandlerFactory {

		private final Map<String, JCoServerFunctionHandler> handlers = new ConcurrentHashMap<String, JCoServerFunctionHandler>();
		private volatile JCoServerFunctionHandler genericHandler;

		public FunctionHandlerFactory() {
		}

		public void registerHandler(String functionName, JCoServerFunctionHandler handler) {
			handlers.put(functionName, handler);
		}

		public void registerGenericHandler(JCoServerFunctionHandler handler) {
			genericHandler = handler;
		}

		public JCoServerFunctionHandler getCallHandler(JCoServerContext serverContext, String functionName) {
			JCoServerFunctionHandler handler = handlers.get(functionName);
			return handler != null ? handler : genericHandler;
		}
	}
}
