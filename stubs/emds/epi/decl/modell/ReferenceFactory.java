// Stand-in for the host platform: creates references
package emds.epi.decl.modell;

import javax.xml.namespace.QName;

public class ReferenceFactory {

	public static <T extends ScenarioElement> Reference<T> createReferenceFromQName(QName qualifiedName, Class<T> type) {
		return new Reference<T>(qualifiedName);
	}
}
