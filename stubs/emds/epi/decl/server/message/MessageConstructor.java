// Stand-in for the host platform: builds a message element by element
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/** The root element is open when the constructor is handed out. */
public interface MessageConstructor {
	void setNamespaceContext(NamespaceContext namespaces) throws EpiBaseException;

	/** opens a child element of the current element (type: always null here) */
	void createElement(QName name, Object type) throws EpiBaseException;

	void closeElement() throws EpiBaseException;

	/** adds a child element with a simple value (String, calendar, Base64Binary, number, ...) */
	void addSimpleElement(QName name, Object value) throws EpiBaseException;

	/** the finished message (open elements are closed) */
	Message getMessage() throws EpiBaseException;

	/** releases the constructor; a message already obtained stays valid */
	void close() throws EpiBaseException;
}
