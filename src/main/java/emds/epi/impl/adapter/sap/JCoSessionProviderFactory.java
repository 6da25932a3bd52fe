/*
 * Holds one process-wide injectable session reference provider. When one is injected, it is handed
 * out as the JCo session provider and receives context start and finish notices. Otherwise each
 * call creates a new default provider and the notices are dropped.
 */
package emds.epi.impl.adapter.sap;

import com.sap.conn.jco.ext.SessionReferenceProvider;

public class JCoSessionProviderFactory {
	
	private static JcoSessionReferenceProvider injectedProvider = null;
	
	public static void injectSessionReferenceProvider(JcoSessionReferenceProvider injectedProvider ) {
		JCoSessionProviderFactory.injectedProvider = injectedProvider;
	}
	
	public static SessionReferenceProvider createSessionReferenceProvider() {
		if (injectedProvider != null) {
			return injectedProvider;
		}
		return new JcoSessionReferenceProvider();
	}

	public static void onContextStartCalled(String context) {
		if (injectedProvider != null) {
			injectedProvider.onContextStartCalled(context);
		}
		
	}

	public static void onContextCloseCalled(String context) {
		if (injectedProvider != null) {
			injectedProvider.onContextFinishCalled(context);
		}
		
	}

}
