package emds.epi.impl.adapter.sap.idoc.gui;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import emds.util.OrchestraFactoryLoader;
import emds.util.RfcNameAdapter;

import java.io.OutputStream;
import java.sql.SQLException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes an XML-scheme for an IDoc type from its segment and field definitions
 */
public class TypeIdocSchemaEmitter {
	private XMLStreamWriter streamWriter = null;
	private String namespace;

	// names of the table parameters
	final static String TABLE_FIELDS = "PT_FIELDS";
	final static String TABLE_SEGMENTS = "PT_SEGMENTS";


	/**
	 * Creates an emitter that writes the XML-scheme of an IDoc type
	 *
	 * @param namespace the namespace of the xml-scheme
	 * @param output    the output stream of the XML-scheme file
	 * @throws XMLStreamException   exception during construction
	 * @throws java.sql.SQLException exception during construction
	 */
	public TypeIdocSchemaEmitter(String namespace, OutputStream output) throws XMLStreamException, SQLException {
		this.namespace = namespace;

		XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();
		// The writer encoding must agree with the encoding declared in writeStartDocument.
		streamWriter = xof.createXMLStreamWriter(output, "UTF-8");
		streamWriter.setDefaultNamespace("http://www.w3.org/2001/XMLSchema");
		streamWriter.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
	}

	/**
	 * Generates an XML-scheme from the segment and field tables of the function and closes the writer
	 *
	 * @param function      the function holding the tables <code>PT_SEGMENTS</code> and <code>PT_FIELDS</code>
	 * @param emitRequest   not used
	 * @throws java.sql.SQLException exception while generation
	 * @throws XMLStreamException    exception while generation
	 */
	public void emitMessage(JCoFunction function, boolean emitRequest) throws SQLException, XMLStreamException {
		streamWriter.writeStartDocument("UTF-8", "1.0");
		streamWriter.writeStartElement("schema");
		// The namespace declarations are written as plain attributes so they appear on the root
		// schema element.
		streamWriter.writeAttribute("xmlns", "http://www.w3.org/2001/XMLSchema");
		streamWriter.writeAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		streamWriter.writeAttribute("targetNamespace", this.namespace);

		streamWriter.writeStartElement("element");
		streamWriter.writeAttribute("name", "IDOC");
		streamWriter.writeStartElement("complexType");
		streamWriter.writeStartElement("sequence");

		// The outer element IDOC is written twice: once by the explicit start above and once here,
		// giving an IDOC element nested inside the IDOC element.
		startComplexElement("IDOC");
		startComplexElement("EDI_DC40");
		generateSkalarField("DOCNUM", "1", -1);
		endComplexElement();

		JCoTable segments = function.getTableParameterList().getTable(TABLE_SEGMENTS);
		// Every top-level segment (parent number "0000") is emitted with its children.
		for (int i = 0; i < segments.getNumRows(); i++) {
			segments.setRow(i);
			if (segments.getString("PARPNO").equals("0000")) {
				emitSegment(segments.getString("NR"), segments.getString("SEGMENTDEF"), segments.getString("SEGMENTTYP"), function);
			}
		}
		// Closes the inner IDOC opened by startComplexElement; the four writeEndElement calls
		// below close sequence, complexType, element and schema.
		endComplexElement();


		streamWriter.writeEndElement();
		streamWriter.writeEndElement();
		streamWriter.writeEndElement();
		streamWriter.writeEndElement();

		streamWriter.writeEndDocument();
		streamWriter.flush();
		// The writer is closed here, so an emitter instance writes exactly one schema.
		streamWriter.close();
	}

	/**
	 * Each start must be balanced by closing the three elements opened here, as endComplexElement
	 * does.
	 */
	public void startComplexElement(String element) throws XMLStreamException {
		streamWriter.writeStartElement("element");
		streamWriter.writeAttribute("name", element);
		streamWriter.writeStartElement("complexType");
		streamWriter.writeStartElement("sequence");
	}

	public void endComplexElement() throws XMLStreamException {
		streamWriter.writeEndElement();
		streamWriter.writeEndElement();
		streamWriter.writeEndElement();
	}

	public void writeStringAttribute(String name, int maxLength) throws XMLStreamException {
		streamWriter.writeStartElement("attribute");
		streamWriter.writeAttribute("name", name);
		writeOptionalRestrictionOrTypeAtt(maxLength);
		streamWriter.writeEndElement();
	}

	public void beginSimpleType() throws XMLStreamException {
		streamWriter.writeStartElement("simpleType");
	}

	public void endSimpleType() throws XMLStreamException {
		streamWriter.writeEndElement();
	}

	/**
	 * With a positive maxLength an inline simpleType is written; otherwise only a base attribute
	 * is added to the current element.
	 */
	public void writeOptionalRestrictionOrTypeAtt(int maxLength) throws XMLStreamException {
		if (maxLength > 0) {
			// simple type restricting the string to maxLength characters
			beginSimpleType();
			streamWriter.writeStartElement("restriction");
			streamWriter.writeAttribute("base", "string");
			streamWriter.writeEmptyElement("maxLength");
			streamWriter.writeAttribute("value", "" + maxLength);
			streamWriter.writeEndElement();
			endSimpleType();

		} else {
			streamWriter.writeAttribute("base", "xsd:string");
		}
	}

	/**
	 * Children are found by PARPNO equal to this segment's NR, and emitted recursively after the
	 * fields; a cycle in PARPNO would recurse without end.
	 */
	public void emitSegment(String segmentID, String segmentName, String segmentType, JCoFunction function) throws XMLStreamException {
		startComplexElement(RfcNameAdapter.makeXMLName(segmentName));
		emitSegmentFields(segmentType, function);

		JCoTable segments = function.getTableParameterList().getTable(TABLE_SEGMENTS);
		for (int i = 0; i < segments.getNumRows(); i++) {
			segments.setRow(i);
			if (segments.getString("PARPNO").equals(segmentID)) {
				emitSegment(segments.getString("NR"), segments.getString("SEGMENTDEF"), segments.getString("SEGMENTTYP"), function);
			}
		}
		// The SEGMENT attribute follows the sequence, within the same complexType.
		streamWriter.writeEndElement();
		writeStringAttribute("SEGMENT", 1);
		streamWriter.writeEndElement();
		streamWriter.writeEndElement();
	}

	public void emitSegmentFields(String segmentType, JCoFunction function) throws XMLStreamException {
		JCoTable segments = function.getTableParameterList().getTable(TABLE_FIELDS);
		for (int i = 0; i < segments.getNumRows(); i++) {
			segments.setRow(i);
			if (segments.getString("SEGMENTTYP").equals(segmentType)) {
				// EXTLEN becomes the maximum string length; zero or negative values give an
				// unrestricted xsd:string.
				generateSkalarField(RfcNameAdapter.makeXMLName(segments.getString("FIELDNAME")), "1", segments.getInt("EXTLEN"));
			}
		}
	}

	/**
	 * Writes a field description into the XML-document
	 *
	 * @param localName    the name of the parameter
	 * @param maxOccures   Maximum number of occurrences of this field
	 * @param length       the maximum length of the string field, no restriction if not positive
	 * @throws XMLStreamException error while writing
	 */
	private void generateSkalarField(String localName, String maxOccures, int length)
			throws XMLStreamException {
		streamWriter.writeStartElement("element");
		streamWriter.writeAttribute("name", localName);
		// Every field is optional; maxOccurs comes from the caller, which always passes "1".
		streamWriter.writeAttribute("minOccurs", "0");
		streamWriter.writeAttribute("maxOccurs", maxOccures);
		if (length > 0) {
			streamWriter.writeStartElement("simpleType");
			streamWriter.writeStartElement("restriction");
			streamWriter.writeAttribute("base", "string");
			streamWriter.writeEmptyElement("maxLength");
			streamWriter.writeAttribute("value", "" + length);
			streamWriter.writeEndElement();
			streamWriter.writeEndElement();
		} else {
			streamWriter.writeAttribute("type", "xsd:string");
		}
		streamWriter.writeEndElement();
	}
}
