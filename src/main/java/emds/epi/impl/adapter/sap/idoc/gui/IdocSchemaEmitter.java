package emds.epi.impl.adapter.sap.idoc.gui;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.type.BaseTypeDef;
import emds.mapping.type.MaxLengthRestriction;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.SimpleTypeDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLElementDef;
import emds.mapping.type.XMLSchemaAnnotation;
import emds.util.RfcNameAdapter;
import emds.util.type.PropertyTypes;

import java.sql.SQLException;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Generates a schema definition based on data returned by the remote function reading an idoc type.
 */
public class IdocSchemaEmitter {
	
	// the namespace
	private String namespace;
	
	/**
	 * The top of the stack is the current element; every create call adds to it, and every
	 * closeElement must pair with a createRootElement or createComplexElement.
	 */
	private Stack<XMLElementDef> elementStack = new Stack<XMLElementDef>();
	/**
	 * Shared by all ids, so ids stay unique within one emitter, for example e0, e1, e2 in creation
	 * order.
	 */
	private int idCounter = 0;
	private RootElementDef rootElementDef = null;
	
	/** Tables, structures and fields returned by the remote functions */
	private static final String TABLE_FIELDS = "PT_FIELDS";
    private static final String TABLE_SEGMENTS = "PT_SEGMENTS";
    private static final String STRUCT_HEADER = "PE_HEADER";
    
	private static final String FIELD_SEGMENTTYP = "SEGMENTTYP";
	private static final String FIELD_EXTLEN = "EXTLEN"; 
    private static final String FIELD_FIELDNAME = "FIELDNAME";
    private static final String FIELD_DESCRP = "DESCRP";
    private static final String FIELD_NR = "NR";
    private static final String FIELD_MUSTFL = "MUSTFL";
    private static final String FIELD_SEGMENTDEF = "SEGMENTDEF";
    private static final String FIELD_OCCMAX = "OCCMAX";
    private static final String FIELD_PARPNO = "PARPNO";
    private static final String FIELD_IDOCTYP = "IDOCTYP";
    private static final String FIELD_CIMTYP = "CIMTYP";

    private static final String TABLE_DC_FIELDS = "DC_FIELDS";
    private static final String FIELD_RECORD = "RECORD";
    
	/** The message name, received form SAP system */
	private String messageName;

	/**
	 * Creates a new instance
	 */
	public IdocSchemaEmitter(String namespace) throws XMLStreamException,
	SQLException {
		this.namespace = namespace;
	}
	
	/**
	 * Creates and sets as current element a new type definition.
	 */
	public void createRootElement(String element, String documentation) {
		// Resets the root; calling this twice on one emitter would leave the old root beneath it
		// on the stack.
		rootElementDef = new RootElementDef(namespace, true, false);
		rootElementDef.setElementFormQualified(true);
		rootElementDef.init(element, newId("e"));
		
		if (documentation != null)
			rootElementDef.setAnnotation(new XMLSchemaAnnotation(documentation));

		elementStack.push(rootElementDef);
	}

	public RootElementDef getRootElement() {
		return rootElementDef;
	}

	/**
	 * Creates and sets as current element a new element definiton with complex content.
	 */
	public void createComplexElement(String localName, int minOccures,
			String maxOccures, String documentation, String segmentType)
			throws ConfigurationException {
		// The new child is attached to the current element at the next index, so elements keep
		// their creation order.
		XMLElementDef element = new XMLElementDef(elementStack.peek(),
				elementStack.peek().getChildDefCount(), true);
		element.init(localName, newId("e"), minOccures, maxOccures);
		
		if (documentation != null)
			element.setAnnotation(new XMLSchemaAnnotation(documentation));

		
		if (null != segmentType) {
			// Add segment type to element
			element.setOrchestraAppInfo("SegmentType", segmentType);
		}
		
		elementStack.push(element);
	}

	private String newId(String prefix) {
		return prefix + idCounter++;
	}
	
	/**
	 * Creates a new attribute definiton, inside of the current Element.
	 */
	public void createAttribute(String localName,
            SimpleTypeDefInterface typeInterface,
			boolean isOptional, String defaultRepr, boolean fixed) {
		elementStack.peek().addAttribute(new QName(localName),
				newId("e"), typeInterface, isOptional, defaultRepr, fixed);
	}
	

	/**
	 * Creates a simple element inside of the current element.
	 */
	public void createSimpleElement(String localName, int minOccures,
			String maxOccures, SimpleTypeDefInterface typeInterface, String documentation) {
		// Unlike createComplexElement, this element is not pushed, so fields stay inside the
		// current element and need no closeElement.
		XMLElementDef element = new XMLElementDef(elementStack.peek(),
				elementStack.peek().getChildDefCount(), true);
		element.init(localName, "e" + idCounter++, minOccures, maxOccures);

		element.setContentType(typeInterface);
		
		if (documentation != null)
			element.setAnnotation(new XMLSchemaAnnotation(documentation));
	}

	/**
	 * Closes the current element, its parent becomes the current element again.
	 */
	public void closeElement() {
		elementStack.pop();
	}
	
	/**
	 * Emits the control record as one optional element named by the RECORD value of row 0, with
	 * one string field per row limited to EXTLEN characters. A null argument emits nothing.
	 */
	public void emitEdiDc40(JCoFunction extFields) throws ConfigurationException {
		if (extFields != null) {
			JCoTable extFieldsTable = extFields.getTableParameterList().getTable(
					TABLE_DC_FIELDS);
			
			// Row 0 supplies the element name; an empty table would have no row to read here.
			extFieldsTable.setRow(0);
			createComplexElement(RfcNameAdapter.makeXMLName(extFieldsTable
					.getString(FIELD_RECORD)), 0, "1", null, null);
			
			for (int i = 0; i < extFieldsTable.getNumRows(); i++) {
				extFieldsTable.setRow(i);
				SimpleTypeDef typeDef = new SimpleTypeDef(BaseTypeDef.lookupSimpleType(PropertyTypes.STRING));
				typeDef.setRestriction(new MaxLengthRestriction(extFieldsTable
						.getInt(FIELD_EXTLEN)));
				
				createSimpleElement(RfcNameAdapter.makeXMLName(extFieldsTable
						.getString(FIELD_FIELDNAME)), 0, "1", typeDef, extFieldsTable
						.getString(FIELD_DESCRP));
			}
			
			
			closeElement();
		}
	}
	
	
	/**
	 * Returns the name of the generated message.
	 * 
	 * @return The name of the generated message.
	 */
	public String getMessageName() {
		return messageName;
	}
	
	/**
	 * Builds the schema definition of the idoc.
	 * 
	 * @param idocStructure
	 *            The remote function called.
	 * @param extFields
	 * 			  ControlRecord, can be null if not wanted
	 */
	public void emitMessage(JCoFunction idocStructure, JCoFunction extFields) throws SQLException,
			XMLStreamException, ConfigurationException {
		JCoStructure header = idocStructure.getExportParameterList()
				.getStructure(STRUCT_HEADER);
		String idocTyp = header.getString(FIELD_IDOCTYP);
		String cimTyp = header.getString(FIELD_CIMTYP);
		// A non-empty extension gives the name type.extension, for example ORDERS05.ZEXT;
		// otherwise it is the bare type.
		if (cimTyp != null && cimTyp.length() > 0)
			messageName = idocTyp + "." + cimTyp;
		else
			messageName = idocTyp;
		
		createRootElement(messageName, header.getString(FIELD_DESCRP));
		// The element order is root, IDOC with a fixed BEGIN attribute, optional control record,
		// then segments; the two closeElement calls at the end close IDOC and root.
		createComplexElement("IDOC", 1, "1", null, null);
		createAttribute("BEGIN", BaseTypeDef.lookupSimpleType(PropertyTypes.STRING), false, "1", true);
		
		// Control record, if requested
		emitEdiDc40(extFields);
		
		JCoTable segments = idocStructure.getTableParameterList().getTable(
				TABLE_SEGMENTS);
		// Top level segments have no parent
		for (int i = 0; i < segments.getNumRows(); i++) {
			segments.setRow(i);
			// Only rows whose parent number is "0000" start the recursion; all others are reached
			// as children of their parent.
			if (segments.getString(FIELD_PARPNO).equals("0000"))
				emitSegment(segments, idocStructure);
		}

		closeElement();
		closeElement();
	}

	/**
	 * Builds the element of the current row's segment, all child-segments are processed auto.
	 */
	public void emitSegment(JCoTable segmentToEmit, JCoFunction function)
			throws XMLStreamException, ConfigurationException {
		// A segment's NR is matched against the PARPNO of other rows to find its children.
		String segmentID = segmentToEmit.getString(FIELD_NR);
		int minOccures = 0;
		long maxOccures = 0L;
		
		// Segments that are parents of a group use the group's cardinality
		if (segmentToEmit.getString("PARFLG").equals("X")) {
			if (segmentToEmit.getString("GRP_MUSTFL").equals("X"))
				minOccures = 1;
			maxOccures = segmentToEmit.getLong("GRP_OCCMAX");
		} else {
			if (segmentToEmit.getString(FIELD_MUSTFL).equals("X"))
				minOccures = 1;
			maxOccures = segmentToEmit.getLong(FIELD_OCCMAX);
		}
		
		String segmentName = segmentToEmit.getString(FIELD_SEGMENTDEF);
		String segmentType = segmentToEmit.getString(FIELD_SEGMENTTYP);

		createComplexElement(RfcNameAdapter.makeXMLName(segmentName),
				minOccures, "" + maxOccures, segmentToEmit
						.getString(FIELD_DESCRP), segmentType);

		// Add segment name to element
		createAttribute("SEGMENT", BaseTypeDef.lookupSimpleType(PropertyTypes.STRING), true, "1", true);
		emitSegmentFields(segmentToEmit.getString(FIELD_SEGMENTTYP), function);
		
		// The same JCoTable that the caller is iterating is fetched again, and setRow below moves
		// its row cursor; the caller's loop calls setRow again before each read, so it keeps
		// working.
		JCoTable childSegments = function.getTableParameterList().getTable(
				TABLE_SEGMENTS);
		for (int i = 0; i < childSegments.getNumRows(); i++) {
			childSegments.setRow(i);
			if (childSegments.getString(FIELD_PARPNO).equals(segmentID))
				emitSegment(childSegments, function);
		}
		
		closeElement();
	}
	
	/**
	 * Builds the fields of one segmentType as simple elements
	 */ 
	public void emitSegmentFields(String segmentType, JCoFunction function)
			throws XMLStreamException {
		// Every field row whose segment type matches becomes an optional string element limited to
		// EXTLEN characters, in table order.
		JCoTable segments = function.getTableParameterList().getTable(TABLE_FIELDS);
		for (int i = 0; i < segments.getNumRows(); i++) {
			segments.setRow(i);
			if (segments.getString(FIELD_SEGMENTTYP).equals(segmentType)) {
				SimpleTypeDef typeDef = new SimpleTypeDef(BaseTypeDef.lookupSimpleType(PropertyTypes.STRING));
				typeDef.setRestriction(new MaxLengthRestriction(segments
						.getInt(FIELD_EXTLEN)));
				createSimpleElement(RfcNameAdapter.makeXMLName(segments
						.getString(FIELD_FIELDNAME)), 0, "1", typeDef, segments
						.getString(FIELD_DESCRP));
			}
		}
	}
}
