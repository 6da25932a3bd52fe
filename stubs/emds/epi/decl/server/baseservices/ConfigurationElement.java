// Stand-in for the host platform: element of the platform configuration
package emds.epi.decl.server.baseservices;

public interface ConfigurationElement {
	String getName();

	/** attribute value, or null */
	String getAttribute(String name);
}
