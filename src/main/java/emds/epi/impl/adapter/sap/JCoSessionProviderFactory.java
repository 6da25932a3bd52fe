package emds.epi.impl.adapter.sap;

import com.sap.conn.jco.ext.SessionReferenceProvider;

public class JCoSessionProviderFactory {
	
	/**
	 * Process-wide override; when set, it supplies the session provider and receives context
	 * callbacks.
	 */
	private static JcoSessionReferenceProvider injectedPrvoider = null;
	
	public static void injectSessionReferenceProvider(JcoSessionReferenceProvider injectedPrvoider ) {
		JCoSessionProviderFactory.injectedPrvoider = injectedPrvoider;
	}
	
	public static SessionReferenceProvider createSessionReferenceProvider() {
		if (injectedPrvoider != null) {
			return injectedPrvoider;
		}
		// Without an injection each call creates a new provider instance.
		return new JcoSessionReferenceProvider();
	}

	/**
	 * No-op unless a provider has been injected.
	 */
	public static void onContextStartCalled(String context) {
		if (injectedPrvoider != null) {
			injectedPrvoider.onContextStartCalled(context);
		}
		
	}

	public static void onContextCloseCalled(String context) {
		if (injectedPrvoider != null) {
			injectedPrvoider.onContextFinishCalled(context);
		}
		
	}

}
