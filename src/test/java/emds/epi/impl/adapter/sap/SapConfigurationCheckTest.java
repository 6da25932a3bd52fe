/*
 * Checks that loadConfiguration passes when JCo is on the class path. It then loads the check in a
 * class loader that hides JCo and expects a ConfigurationException carrying the missing-jar key.
 */
package emds.epi.impl.adapter.sap;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class SapConfigurationCheckTest {

	@Test
	public void loadConfigurationChecksJco() throws Exception {
		new SapConfigurationCheck().loadConfiguration(null);

		// With a null parent only bootstrap classes come from elsewhere; every other class is
		// defined anew by this loader, and classes under com.sap.conn.jco are refused.
		ClassLoader withoutJco = new ClassLoader(null) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				InputStream in = SapConfigurationCheckTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class");
				if (in == null || name.startsWith("com.sap.conn.jco.")) {
					throw new ClassNotFoundException(name);
				}
				try {
					ByteArrayOutputStream code = new ByteArrayOutputStream();
					for (int b = in.read(); b >= 0; b = in.read()) {
						code.write(b);
					}
					in.close();
					return defineClass(name, code.toByteArray(), 0, code.size());
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		};
		// The class from this loader is not the SapConfigurationCheck the test sees, so it is
		// created and called by reflection. The parameter type must come from the same loader for
		// getMethod to match.
		Object check = withoutJco.loadClass(SapConfigurationCheck.class.getName()).newInstance();
		try {
			check.getClass().getMethod("loadConfiguration", withoutJco.loadClass(
					"emds.epi.decl.server.baseservices.ConfigurationElement")).invoke(check, (Object) null);
		} catch (InvocationTargetException e) {
			// invoke wraps the exception thrown inside, so the cause is compared.
			assertEquals("emds.epi.decl.exceptions.ConfigurationException: exception.sapjco.jar.missing",
					e.getCause().toString());
			return;
		}
		throw new AssertionError("JCo is missing, yet the check passed");
	}
}
