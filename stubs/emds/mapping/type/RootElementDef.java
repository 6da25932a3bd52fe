// Stand-in for the host platform: root element definition of a message type
package emds.mapping.type;

public class RootElementDef extends XMLElementDef {
	private static final long serialVersionUID = 1L;

	private final String targetNamespace;
	private final boolean topLevel;
	private final boolean nillable;
	private boolean elementFormQualified;

	public RootElementDef(String targetNamespace, boolean topLevel, boolean nillable) {
		super(null, 0, false);
		this.targetNamespace = targetNamespace == null ? "" : targetNamespace;
		this.topLevel = topLevel;
		this.nillable = nillable;
	}

	public void init(String name, String id) {
		init(name, id, 1, "1");
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	/** true: local elements are in the target namespace (elementFormDefault="qualified") */
	public void setElementFormQualified(boolean elementFormQualified) {
		this.elementFormQualified = elementFormQualified;
	}

	public boolean isElementFormQualified() {
		return elementFormQualified;
	}

	public boolean isTopLevel() {
		return topLevel;
	}

	public boolean isNillable() {
		return nillable;
	}
}
