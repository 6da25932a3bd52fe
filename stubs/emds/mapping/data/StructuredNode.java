// Stand-in for the host platform: element node of a structured message
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleType;

import java.util.List;

import javax.xml.namespace.QName;

public interface StructuredNode {
	QName getName();

	/** direct children with that name, in document order */
	NodeIterator selectChildren(QName name) throws EpiBaseException;

	/** value of the first child with that name converted to type, or defaultValue if there is none */
	Object getChildValue(QName name, SimpleType type, Object defaultValue) throws EpiBaseException;

	/** all direct children in document order */
	List<StructuredNode> getChildren();

	/** text of a simple element (null for an element with children) */
	String getText();
}
