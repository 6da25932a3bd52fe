// Stand-in for the host platform: reference to a scenario element by its qualified name
package emds.epi.decl.modell;

import java.io.Serializable;

import javax.xml.namespace.QName;

/** Holds only the qualified name {scenarioId}elementId; equality ignores the type argument. */
public class Reference<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	private QName qualifiedName;

	public Reference(QName qualifiedName) {
		if (qualifiedName == null) {
			throw new IllegalArgumentException("qualified name is null");
		}
		this.qualifiedName = qualifiedName;
	}

	public QName getQualifiedName() {
		return qualifiedName;
	}

	public String getProcessScenarioID() {
		return qualifiedName.getNamespaceURI();
	}

	public void changeScenarioIdentifier(String scenarioIdentifier) {
		qualifiedName = new QName(scenarioIdentifier, qualifiedName.getLocalPart());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Reference && ((Reference<?>) o).qualifiedName.equals(qualifiedName);
	}

	@Override
	public int hashCode() {
		return qualifiedName.hashCode();
	}

	@Override
	public String toString() {
		return qualifiedName.toString();
	}
}
