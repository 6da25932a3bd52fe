// Stand-in for the host platform: documentation of a schema component
package emds.mapping.type;

import java.io.Serializable;

public class XMLSchemaAnnotation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String documentation;

	public XMLSchemaAnnotation(String documentation) {
		this.documentation = documentation;
	}

	public String getDocumentation() {
		return documentation;
	}
}
