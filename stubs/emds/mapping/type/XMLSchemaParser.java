// Stand-in for the host platform: reads a message type's element tree from an XML Schema
package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayInputStream;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the first top-level element of a schema: local elements with anonymous complex types
 * (sequence/all/choice), minOccurs/maxOccurs, built-in simple types, simple type restrictions
 * (maxLength), attributes, defaults and documentation.
 */
public class XMLSchemaParser {
	private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	private int idCounter;

	public static RootElementDef parse(byte[] schema) throws ConfigurationException {
		return new XMLSchemaParser().read(schema);
	}

	private RootElementDef read(byte[] schema) throws ConfigurationException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder b = f.newDocumentBuilder();
			doc = b.parse(new ByteArrayInputStream(schema));
		} catch (Exception e) {
			throw new ConfigurationException("Invalid XML Schema: " + e.getMessage(), e);
		}
		Element schemaEl = doc.getDocumentElement();
		if (!isXsd(schemaEl, "schema")) {
			throw new ConfigurationException("Not an XML Schema: root element " + schemaEl.getNodeName());
		}
		Element top = firstChild(schemaEl, "element");
		if (top == null) {
			throw new ConfigurationException("The XML Schema declares no element");
		}
		RootElementDef root = new RootElementDef(schemaEl.getAttribute("targetNamespace"), true,
				"true".equals(top.getAttribute("nillable")));
		root.setElementFormQualified("qualified".equals(schemaEl.getAttribute("elementFormDefault")));
		root.init(requiredName(top), newId());
		readContent(top, root);
		return root;
	}

	private void readContent(Element decl, XMLElementDef def) throws ConfigurationException {
		String doc = documentation(decl);
		if (doc != null) {
			def.setAnnotation(new XMLSchemaAnnotation(doc));
		}
		if (decl.hasAttribute("type")) {
			def.setContentType(BaseTypeDef.lookupSimpleType(builtIn(decl, decl.getAttribute("type"))));
		}
		if (decl.hasAttribute("default")) {
			def.setDefaultValue(decl.getAttribute("default"));
		} else if (decl.hasAttribute("fixed")) {
			def.setDefaultValue(decl.getAttribute("fixed"));
		}
		Element simpleType = firstChild(decl, "simpleType");
		if (simpleType != null) {
			def.setContentType(simpleType(simpleType));
		}
		Element complexType = firstChild(decl, "complexType");
		if (complexType != null) {
			readComplexType(complexType, def);
		}
	}

	private void readComplexType(Element complexType, XMLElementDef def) throws ConfigurationException {
		for (Node n = complexType.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element c = (Element) n;
			if (isXsd(c, "sequence") || isXsd(c, "all") || isXsd(c, "choice")) {
				readParticles(c, def);
			} else if (isXsd(c, "attribute")) {
				String use = c.getAttribute("use");
				SimpleTypeDefInterface type = c.hasAttribute("type")
						? BaseTypeDef.lookupSimpleType(builtIn(c, c.getAttribute("type")))
						: firstChild(c, "simpleType") != null ? simpleType(firstChild(c, "simpleType"))
								: BaseTypeDef.lookupSimpleType(SimpleTypes.STRING);
				boolean fixed = c.hasAttribute("fixed");
				def.addAttribute(new QName(requiredName(c)), newId(), type, !"required".equals(use),
						fixed ? c.getAttribute("fixed") : (c.hasAttribute("default") ? c.getAttribute("default") : null),
						fixed);
			}
		}
	}

	private void readParticles(Element group, XMLElementDef def) throws ConfigurationException {
		for (Node n = group.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element c = (Element) n;
			if (isXsd(c, "element")) {
				XMLElementDef child = new XMLElementDef(def, def.getChildDefCount(), true);
				try {
					int min = c.hasAttribute("minOccurs") ? Integer.parseInt(c.getAttribute("minOccurs").trim()) : 1;
					child.init(requiredName(c), newId(), min, c.hasAttribute("maxOccurs") ? c.getAttribute("maxOccurs") : "1");
				} catch (NumberFormatException e) {
					throw new ConfigurationException("Invalid minOccurs/maxOccurs of " + c.getAttribute("name"), e);
				}
				readContent(c, child);
			} else if (isXsd(c, "sequence") || isXsd(c, "all") || isXsd(c, "choice")) {
				readParticles(c, def);
			}
		}
	}

	private SimpleTypeDefInterface simpleType(Element simpleType) throws ConfigurationException {
		Element restriction = firstChild(simpleType, "restriction");
		if (restriction == null || !restriction.hasAttribute("base")) {
			throw new ConfigurationException("Unsupported simple type definition");
		}
		SimpleTypeDef def = new SimpleTypeDef(BaseTypeDef.lookupSimpleType(builtIn(restriction, restriction.getAttribute("base"))));
		Element maxLength = firstChild(restriction, "maxLength");
		if (maxLength != null) {
			def.setRestriction(new MaxLengthRestriction(Integer.parseInt(maxLength.getAttribute("value").trim())));
		}
		return def;
	}

	/** resolves a type name (prefix by the declarations in scope) to a built-in type */
	private SimpleType builtIn(Element context, String typeName) throws ConfigurationException {
		String name = typeName.trim();
		int colon = name.indexOf(':');
		String prefix = colon < 0 ? null : name.substring(0, colon);
		String ns = context.lookupNamespaceURI(prefix);
		SimpleType type = XSD.equals(ns) ? SimpleTypes.forLocalName(name.substring(colon + 1)) : null;
		if (type == null) {
			throw new ConfigurationException("Unsupported type '" + typeName + "'");
		}
		return type;
	}

	private static String documentation(Element decl) {
		Element annotation = firstChild(decl, "annotation");
		Element doc = annotation != null ? firstChild(annotation, "documentation") : null;
		return doc != null ? doc.getTextContent() : null;
	}

	private static String requiredName(Element decl) throws ConfigurationException {
		String name = decl.getAttribute("name");
		if (name.length() == 0) {
			throw new ConfigurationException("Declaration without name (references are not supported)");
		}
		return name;
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && isXsd((Element) n, localName)) {
				return (Element) n;
			}
		}
		return null;
	}

	private static boolean isXsd(Element e, String localName) {
		return XSD.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
	}

	private String newId() {
		return "e" + idCounter++;
	}
}
