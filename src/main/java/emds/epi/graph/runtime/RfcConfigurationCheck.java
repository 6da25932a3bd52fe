/*
 * Provides static checks that SAP JCo can be used. One check reads an environment setting. The
 * others probe JCo classes by name through the class loader, so this class loads even when the JCo
 * library is absent. Every failure is reported as a ConfigurationException with a localized
 * message.
 */
package emds.epi.graph.runtime;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.LocalizedStringRepository;

import java.lang.reflect.Method;

public class RfcConfigurationCheck {
	
	public static void checkJcoConfigured() throws EpiBaseException {
	
		EnvironmentSettingsService environmentSettingsService = ServiceRegistry
				.getServiceInstance("EnvironmentSettingsService",
						EnvironmentSettingsService.class);
		// Only the exact, case-sensitive value "true" passes. An absent setting reads as "", and
		// values such as "TRUE" or "yes" also throw.
		String rfcEnabled = environmentSettingsService.getParameterValueWithDefault("adapter.sap.jco.enabled",""); 
		
		if (rfcEnabled != null && rfcEnabled.equals("true")) {
			return;
		}
		throw new ConfigurationException(LocalizedStringRepository.get("exception.sapsupport.disabled"));
	}
	
	public static void checkJCOSubSystem() throws ConfigurationException {
		// The jar check runs first, so a missing library is reported as such rather than as
		// missing system libraries.
		checkJavaLibraryAvailable();
		checkSystemLibraries();
	}

	public static void checkJavaLibraryAvailable() throws ConfigurationException {
		try {
			RfcConfigurationCheck.class.getClassLoader().loadClass("com.sap.conn.jco.JCoDestination");
		} catch (Exception e) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.sapjco.jar.missing"));
		}
	}

	
	public static void checkSystemLibraries() throws ConfigurationException {
		
		try {
			// The call's result is ignored. Success means the class, the method and the call all
			// worked, and any exception along the way becomes the system-library error.
			Class<?> jcoClassToCheck = RfcConfigurationCheck.class.getClassLoader().loadClass("com.sap.conn.jco.ext.Environment");
			Method m = jcoClassToCheck.getMethod("isDestinationDataProviderRegistered");
			m.invoke(null);
		} catch (Exception e) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.sapjco.system.libs.missing"));
		}
	}
	
}
