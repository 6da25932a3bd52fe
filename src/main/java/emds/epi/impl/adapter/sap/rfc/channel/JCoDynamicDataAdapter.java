/*
 * Copies JCo function data to and from mapping message trees without a schema. Element names come
 * from JCo field names through RfcNameAdapter.makeXMLName, all in the fixed namespace
 * urn:emds:rfc. load walks each parameter list's field iterator and fills every field from the
 * child node with the matching name, recursing into structures and table rows. store walks the
 * same iterators and emits matching elements through a MessageConstructor, with all tables under
 * one "tables" element. isServerCall selects the export or import list for each direction.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.adapter.sap.JCoTypAdapter;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.RfcNameAdapter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class JCoDynamicDataAdapter implements JCoDataAdapter {

    private static Logger logger = Logger.getLogger("emds.runtime.error");
    private boolean isServerCall;
    
    /**
     * Namespace used for the root element, every field element and the "tables" wrapper, in both
     * directions.
     */
    static final String DEFAULT_RFC_URI = "urn:emds:rfc";

    public JCoDynamicDataAdapter(boolean isServerCall) {
        this.isServerCall = isServerCall;
    }

    /**
     * A server call loads into the export list returned to SAP; a client call loads into the
     * import list it sends.
     */
    JCoParameterList getParameterListForLoad(final JCoFunction function) {
        if (isServerCall) {
            return function.getExportParameterList();
        }
        return function.getImportParameterList();
    }

    /**
     * A server call stores what SAP imported; a client call stores what SAP exported.
     */
    JCoParameterList getParameterListForSave(final JCoFunction function) {
        if (isServerCall) {
            return function.getImportParameterList();
        }
        return function.getExportParameterList();
    }

    /**
     * helper method for XML to SAP / ORC to SAP conversion
     * 
     * @param function
     * @param message
     * @throws TechnicalException
     */
    @Override
    public void load(final JCoFunction function, final Message message) throws TechnicalException {

        if (message == null) {
            logger.log(Level.FINE, "No message to load");
            return;
        }
        logger.log(Level.FINE, "load: {0}", message.getMessageID());
        StructuredValue rootValue = null;
        // The lists are fetched before the try block. A missing list is passed on as a null
        // iterator, which assignResult treats as nothing to do.
        JCoParameterList importExportParameters = getParameterListForLoad(function);
        JCoParameterList changingParameters = function.getChangingParameterList();
        try {
            rootValue = message.getContent(StructuredValue.class);

            logger.log(Level.FINEST, "assignResult");
            assignResult(rootValue.getRoot(),
                         importExportParameters != null ? importExportParameters.getFieldIterator() : null);
            assignResult(rootValue.getRoot(), changingParameters != null ? changingParameters.getFieldIterator() : null);
            // Tables are read only from the first "tables" child of the root, in the fixed
            // namespace.
            NodeIterator tableNode = rootValue.getRoot().selectChildren(new QName(DEFAULT_RFC_URI, "tables"));
            if (tableNode.hasNext()) {
                logger.log(Level.FINEST, "assignTable");
                assignTables(tableNode.next(), function.getTableParameterList());
            }
        } catch (Exception e) {
            // Any failure during loading, including a cast or conversion error, is wrapped in a
            // TechnicalException.
            throw new TechnicalException(e, true);
        } finally {
            ResourceHelper.close(rootValue);
        }

    }

    /**
     * helper method for SAP-to-ORC conversion
     * 
     * @param function
     * @param optimizeForMassdata
     * @return
     * @throws EpiBaseException
     */
    @Override
    public Message store(final JCoFunction function, final boolean optimizeForMassdata) throws EpiBaseException {
        MessageConstructor constructor = null;

        try {
            // The root element name is derived from the JCo function name, so each function yields
            // its own message type in the fixed namespace.
            QName funcName = new QName(DEFAULT_RFC_URI, RfcNameAdapter.makeXMLName(function.getName()));
            JCoParameterList importExportParameter = getParameterListForSave(function);
            JCoParameterList changingParameter = function.getChangingParameterList();

            MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore",
                                                                                          MessageStore.class);
            constructor = messageStore.getMessageBuilder(funcName, null,
                                                                              MessageConstructor.class,
                                                                              optimizeForMassdata);
            BasicNamespaceContext namespaces = new BasicNamespaceContext(DEFAULT_RFC_URI);
            constructor.setNamespaceContext(namespaces);

            if (importExportParameter != null) {
                logger.log(Level.FINEST, "parameters");
                traversFieldList(constructor, importExportParameter.getFieldIterator());
            }
            if (changingParameter != null) {
                logger.log(Level.FINEST, "parameters");
                traversFieldList(constructor, changingParameter.getFieldIterator());
            }
            logger.log(Level.FINEST, "traversTables");
            // traversTables returns early for a missing or empty table list, so no "tables"
            // element appears then.
            traversTables(constructor, function.getTableParameterList());
            logger.log(Level.FINEST, "getMessage");
            return constructor.getMessage();
        } finally {
            if (constructor != null) {
                constructor.close();
            }
        }
    }

    /**
     * One field iterator is reused for every row. It is reset after each row so the next pass
     * starts again at the first column. Clearing first means a table with no matching row nodes
     * ends up empty. For example, two row nodes give two appended rows, and the iterator is walked
     * twice.
     */
    private void assignTable(StructuredNode tableNode, JCoField field) throws Exception {
        JCoTable table = field.getTable();
        JCoFieldIterator it = table.getFieldIterator();
        table.clear();

        // Rows are children of tableNode named after the table: the "tables" node for table
        // parameters, or the enclosing node for a table nested in a structure or row.
        NodeIterator rowIterator = tableNode.selectChildren(new QName(DEFAULT_RFC_URI, RfcNameAdapter.makeXMLName(field.getName())));
        while (rowIterator.hasNext()) {
            table.appendRow();
            assignResult(rowIterator.next(), it);
            it.reset();
        }
        it.reset();
    }

    /**
     * 
     * @param tableNode
     * @param tables
     * @throws Exception
     */
    public void assignTables(final StructuredNode tableNode,
            final JCoParameterList tables) throws Exception {

        logger.log(Level.FINE, "enter");

        if (tables == null || tables.getFieldCount() == 0) {
            logger.log(Level.FINEST, "no tables configured");
            return;
        }

        // Every table parameter is visited, so tables absent from the message are still cleared.
        JCoParameterFieldIterator tableIterator = tables.getParameterFieldIterator();
        while (tableIterator.hasNextField()) {
            assignTable(tableNode, tableIterator.nextField());
        }
    }

    /**
     * 
     * @param node
     * @param it
     * @throws Exception
     */
    public void assignResult(final StructuredNode node, final JCoFieldIterator it) throws Exception {

        logger.log(Level.FINE, "enter");

        if (it == null) {
            logger.log(Level.FINEST, "no jco-field found");
            return;
        }

        // Recursion follows the JCo layout: structures descend into the first child node with the
        // same name, tables go through assignTable, and plain fields are set from text.
        while (it.hasNextField()) {
            JCoField field = it.nextField();
            if (field.isStructure()) {

                logger.log(Level.FINEST, "structured field {0}", field.getName());
                NodeIterator nodeIterator = node.selectChildren(new QName(DEFAULT_RFC_URI, RfcNameAdapter.makeXMLName(field.getName())));
                if (nodeIterator.hasNext()) {
                    assignResult(nodeIterator.next(), field.getStructure().getFieldIterator());
                }

            } else if (field.isTable()) {

                assignTable(node, field);

            } else {

                logger.log(Level.FINEST, "simple field {0}", field.getName());
                // The child is read as a string with a null default, whatever the field's JCo
                // type.
                String value = (String) node.getChildValue(new QName(DEFAULT_RFC_URI, RfcNameAdapter.makeXMLName(field.getName())),
                                                           SimpleTypes.STRING,
                                                           null);
                // A missing or empty value leaves the field unchanged. Otherwise the text is cast
                // to the simple type mapped from the JCo field type, then converted for JCo.
                if (value != null && value.length() > 0) {
                    field.setValue(JCoTypAdapter.convert(JCoTypAdapter.getType(field.getType()).cast(value)));
                }
            }
        }
    }

    /**
     * helper mehtod for structure to ORC
     * 
     * @param messageConstructor
     *            message builder
     * @param it
     *            list of JCo-field
     * @throws EpiBaseException
     */
    public void traversFieldList(MessageConstructor messageConstructor, final JCoFieldIterator it) throws EpiBaseException {

        logger.log(Level.FINE, "enter");

        if (it == null) {
            return;
        }

        // Fields are emitted in JCo iterator order: structures as nested elements, tables as one
        // element per row, and plain fields as leaf elements.
        while (it.hasNextField()) {
            JCoField field = it.nextField();
            if (field.isStructure()) {
                logger.log(Level.FINEST, "structure {0}", field.getName());
                messageConstructor.createElement(new QName(DEFAULT_RFC_URI, RfcNameAdapter.makeXMLName(field.getName())),
                                                 null);
                traversStructure(messageConstructor, field.getStructure());
                messageConstructor.closeElement();
            } else if (field.isTable()) {
                traversTable(messageConstructor, field);
            } else {
                logger.log(Level.FINEST, "simple field {0}", field.getName());
                SimpleType fieldType = JCoTypAdapter.getType(field.getType());

                Object value = field.getValue();
                // A null value is skipped unless the field maps to STRING; a null string is still
                // emitted as an element.
                if (value == null && fieldType != SimpleTypes.STRING) {
                    // skip empty elements of all types other than string
                    continue;
                }
                messageConstructor.addSimpleElement(new QName(DEFAULT_RFC_URI, RfcNameAdapter.makeXMLName(field.getName())),
                                                    JCoTypAdapter.convert(value, fieldType));
            }
        }
    }

    /**
     * Each row becomes an element named after the table, holding that row's fields. setRow moves
     * the cursor before the shared iterator is walked, and the iterator is reset after each row. A
     * table with no rows emits nothing.
     */
    private void traversTable(MessageConstructor messageConstructor, JCoField field) throws EpiBaseException {
        JCoTable table = field.getTable();
        JCoFieldIterator it = table.getFieldIterator();
        for (int i = 0; i < table.getNumRows(); i++) {
            logger.log(Level.FINEST, "table {0}", field.getName());
            messageConstructor.createElement(new QName(DEFAULT_RFC_URI, RfcNameAdapter.makeXMLName(field.getName())),
                                             null);

            table.setRow(i);
            traversFieldList(messageConstructor, it);
            it.reset();
            messageConstructor.closeElement();
        }
    }

    /**
     * helper mehtod for SAP to ORC
     * 
     * @param messageConstructor
     *            message builder
     * @param tables
     *            jco tables
     * @throws EpiBaseException
     */
    public void traversTables(MessageConstructor messageConstructor,
            final JCoParameterList tables) throws EpiBaseException {

        logger.log(Level.FINE, "enter");

        if (tables == null || tables.getFieldCount() == 0) {
            return;
        }
        // The wrapper is written whenever the list has at least one table, even if every table has
        // zero rows.
        messageConstructor.createElement(new QName(DEFAULT_RFC_URI, "tables"),
                                         null);

        JCoParameterFieldIterator tableIterator = tables.getParameterFieldIterator();
        while (tableIterator.hasNextField()) {
            traversTable(messageConstructor, tableIterator.nextField());
        }
        messageConstructor.closeElement();
    }

    /**
     * helper function for SAP to ORC
     * 
     * @param messageConstructor
     *            message builder
     * @param structure
     *            jco structure
     * @throws EpiBaseException
     */
    public void traversStructure(MessageConstructor messageConstructor,
            final JCoStructure structure) throws EpiBaseException {

        logger.log(Level.FINE, "enter");

        // A structure is emitted field by field in the same way as a parameter list; the caller
        // opens and closes its element.
        JCoFieldIterator it = structure.getFieldIterator();
        traversFieldList(messageConstructor, it);
    }
}
