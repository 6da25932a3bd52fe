// Stand-in for the host platform: message type (element tree from an XML Schema or built directly)
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLSchemaParser;

import java.util.List;

import javax.xml.namespace.QName;

public class MessageType extends ScenarioElement {
	private static final long serialVersionUID = 1L;

	private Reference<?> group;
	private RootElementDef content;

	public MessageType(String processScenarioID, long id) {
		super(processScenarioID, id);
	}

	@Override
	public Reference<MessageType> getReference() {
		return new Reference<MessageType>(getQualifiedName());
	}

	public void setGroup(Reference<?> group) {
		this.group = group;
	}

	public Reference<?> getGroup() {
		return group;
	}

	/** reads the element tree from the XML Schema (first top-level element) */
	public void initFromXMLSchemaDocument(byte[] xsd) throws EpiBaseException {
		RootElementDef tree = XMLSchemaParser.parse(xsd);
		this.content = tree;
	}

	public void setContent(RootElementDef content) {
		this.content = content;
	}

	/** the element tree of the message type */
	public RootElementDef getContentTree(ProcessScenarioReader scenario) throws EpiBaseException {
		if (content == null) {
			throw new ConfigurationException("Message type " + getName() + " has no content");
		}
		return content;
	}

	/** qualified name of the root element, or null without content */
	public QName getMessageTypeRootName() {
		return content == null ? null : content.getName();
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (group != null) {
			referenceList.add(group);
		}
	}

	@Override
	public void updateReferences(ProcessScenarioReader scenario, ReferenceTranslator referenceTranslator)
			throws EpiBaseException {
		super.updateReferences(scenario, referenceTranslator);
		if (group != null) {
			group = referenceTranslator.translateReference(group);
		}
	}

	@Override
	public void importFromOtherScenario(ScenarioElement other) throws EpiBaseException {
		super.importFromOtherScenario(other);
		if (other instanceof MessageType) {
			MessageType o = (MessageType) other;
			content = o.content;
		}
	}
}
