/*
 * Writes an XML Schema for one RFC function, covering either the request (import) or the response
 * (export) side. A single element named after the function holds a sequence of the chosen
 * parameters, then the changing parameters, then a "tables" wrapper. generateSimpleFields handles
 * scalars, structures and table fields; structures and tables go through generateStructure, which
 * calls generateSimpleFields again for their fields, so nesting follows the metadata to any depth.
 * emitMessage writes the whole document and closes the writer, so each emitter serves one call.
 */
package emds.epi.impl.adapter.sap;

import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecordMetaData;

import emds.util.OrchestraFactoryLoader;
import emds.util.RfcNameAdapter;

import java.io.OutputStream;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class RfcSchemaEmitter
{

    /**
     * Traces the import at INFO for each section and at FINE for each field.
     */
    private static Logger logger = Logger.getLogger("emds.runtime.error");
    /**
     * Created once in the constructor and closed at the end of emitMessage.
     */
    private XMLStreamWriter streamWriter = null;

    /**
     * Written as targetNamespace on the schema root.
     */
    private String namespace;

    public RfcSchemaEmitter(String namespace, OutputStream output)
        throws XMLStreamException,
            SQLException
    {
        this.namespace = namespace;

        XMLOutputFactory xof = OrchestraFactoryLoader.newXMLOutputFactory();

        // create the writer on the output
        streamWriter = xof.createXMLStreamWriter(output, "UTF-8");
        // Binds the XML Schema namespace both as default and as the "xsd" prefix, so unprefixed
        // names such as "element" belong to it.
        streamWriter.setDefaultNamespace("http://www.w3.org/2001/XMLSchema");
        streamWriter.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
    }

    // ****************************************************************************************

    public void emitMessage(
        JCoFunctionTemplate function,
        boolean emitRequest)
        throws SQLException,
            XMLStreamException
    {
        // Starts a new document on the writer; a second emitMessage on the same emitter would
        // write to a closed writer.
        streamWriter.writeStartDocument("UTF-8", "1.0");

        // write the schema root tag
        streamWriter.writeStartElement("schema");
        // Namespace declarations are also written as plain attributes, so they appear on the root
        // tag in the output.
        streamWriter.writeAttribute("xmlns", "http://www.w3.org/2001/XMLSchema");
        streamWriter.writeAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        streamWriter.writeAttribute("targetNamespace", namespace);
        // With "qualified", child elements of instance documents must be in the target namespace.
        streamWriter.writeAttribute("elementFormDefault", "qualified");

        logger.log(Level.INFO, "Import rfc function : {0}", (function != null ? function.getName() : "<null>"));

        // Request schemas use the import list and response schemas the export list; the changing
        // and table lists appear in both.
        JCoListMetaData data = (emitRequest) ? // which param is requested
        function.getImportParameterList()
            : function.getExportParameterList();

        JCoListMetaData changingParameterList = function.getChangingParameterList();
        JCoListMetaData tableParam = function.getTableParameterList();

        // we treat the changing fields also as simple fields
        streamWriter.writeStartElement("element");
        streamWriter.writeAttribute("name", RfcNameAdapter.makeXMLName(function.getName()));

        // If all three lists are null, the function element is written with no type.
        if ((data != null) || (tableParam != null) || (changingParameterList != null))
        {
            streamWriter.writeStartElement("complexType");

            streamWriter.writeStartElement("sequence");

            logger.log(Level.INFO, "Import metaDataParam");

            // Top-level parameters appear at most once.
            generateSimpleFields(data, "1");

            logger.log(Level.INFO, "Import changingParam");

            generateSimpleFields(changingParameterList, "1");

            logger.log(Level.INFO, "Import generateTables");

            // Tables come last in the sequence, inside their own wrapper element.
            generateTables(tableParam);

            // The first two end tags close sequence and complexType.
            streamWriter.writeEndElement();

            streamWriter.writeEndElement();
        }

        // wrap up the document
        streamWriter.writeEndElement();

        streamWriter.writeEndElement();
        streamWriter.writeEndDocument();
        streamWriter.flush();
        // XMLStreamWriter.close does not close the underlying OutputStream, so the caller must
        // still close it.
        streamWriter.close();
    }

    // -----------------------------------------------------------------------

    private void generateSkalareField(String fieldName, int rfcType, String maxOccures)
        throws XMLStreamException
    {
        // A null field name becomes the element name "<null>" rather than an exception here.
        String rfcName = (fieldName != null) ? RfcNameAdapter.makeXMLName(fieldName) : "<null>";
        logger.log(Level.FINE, "generateSkalareField: Name: " + fieldName + " rfcName: " + rfcName);

        streamWriter.writeEmptyElement("element");
        streamWriter.writeAttribute("name", rfcName);
        // Every field is optional; maxOccurs comes from the caller, "1" or "unbounded".
        streamWriter.writeAttribute("minOccurs", "0");
        streamWriter.writeAttribute("maxOccurs", maxOccures);

        // The XSD type name is mapped from the JCo type code by JCoTypAdapter.
        streamWriter.writeAttribute("type", JCoTypAdapter.getType(rfcType).getTypename());
    }

    // -----------------------------------------------------------------------

    private void generateStructure(
        String name,
        JCoRecordMetaData metaData,
        String maxOccures)
        throws XMLStreamException
    {

        String rfcName = (name != null) ? RfcNameAdapter.makeXMLName(name) : "<null>";
        logger.log(Level.FINE, "generateStructure: Name: " + name + " rfcName: " + rfcName);

        streamWriter.writeStartElement("element");
        streamWriter.writeAttribute("name", rfcName);
        streamWriter.writeAttribute("minOccurs", "0");
        // The cardinality applies to the whole record; its inner fields are written with maxOccurs
        // "1".
        streamWriter.writeAttribute("maxOccurs", maxOccures);

        streamWriter.writeStartElement("complexType");
        streamWriter.writeStartElement("sequence");

        // Recurses into the record's fields, so nested structures and tables are expanded in
        // place.
        generateSimpleFields(metaData, "1");

        streamWriter.writeEndElement();

        streamWriter.writeEndElement();

        streamWriter.writeEndElement();
    }

    // -----------------------------------------------------------------------

    private void generateSimpleFields(
        JCoMetaData metaData,
        String maxOccures)
        throws XMLStreamException
    {
        // A missing parameter list writes nothing.
        if (metaData == null)
            return;

        for (int i = 0; i < metaData.getFieldCount(); i++)
        {
            logger.log(
                Level.FINE,
                "generateSimpleFields: Name: "
                    + metaData.getName(i)
                    + " isStructure: "
                    + metaData.isStructure(i)
                    + " isNestedType1Structure: "
                    + metaData.isNestedType1Structure(i)
                    + " isTable: "
                    + metaData.isTable(i));
            logger.log(Level.FINE, "generateSimpleFields: TypeAsString: " + metaData.getTypeAsString(i));

            // A structure keeps the caller's cardinality, while a table field is always
            // "unbounded", e.g. a table field named ITEMS inside a structure becomes an element
            // ITEMS that can repeat.
            if (metaData.isStructure(i))
            {
                generateStructure(metaData.getName(i), metaData.getRecordMetaData(i), maxOccures);
            }
            else if (metaData.isTable(i))
            {
                generateStructure(metaData.getName(i), metaData.getRecordMetaData(i), "unbounded");
            }
            else
            {
                generateSkalareField(metaData.getName(i), metaData.getType(i), maxOccures);
            }
        }
    }

    // -----------------------------------------------------------------------

    private void generateTables(JCoListMetaData metaData)
        throws XMLStreamException
    {
        if (metaData == null)
            return;

        // Wrapper for all table parameters: optional and at most once.
        streamWriter.writeStartElement("element");
        streamWriter.writeAttribute("name", "tables");
        streamWriter.writeAttribute("minOccurs", "0");
        streamWriter.writeAttribute("maxOccurs", "1");

        streamWriter.writeStartElement("complexType");
        streamWriter.writeStartElement("sequence");

        for (int i = 0; i < metaData.getFieldCount(); i++)
        {
            logger.log(Level.FINE, "generateTables: Name:" + metaData.getName(i));
            // Entries that are not tables are written as repeatable scalars, even if the metadata
            // marks them as structures.
            if (!metaData.isTable(i))
            {

                generateSkalareField(metaData.getName(i), metaData.getType(i), "unbounded");
            }
            else
            {
                // Each table becomes a repeatable element whose row fields each appear at most
                // once per row.
                generateStructure(metaData.getName(i), metaData.getRecordMetaData(i), "unbounded");
            }
        }

        // Closes sequence, complexType and the "tables" element, in that order.
        streamWriter.writeEndElement();

        streamWriter.writeEndElement();
        streamWriter.writeEndElement();
    }

    // -----------------------------------------------------------------------
}
