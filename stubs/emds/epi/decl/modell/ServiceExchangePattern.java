// Stand-in for the host platform: message exchange pattern of a service operation
package emds.epi.decl.modell;

public enum ServiceExchangePattern {
	REQUEST_RESPONSE, REQUEST_ONLY
}
