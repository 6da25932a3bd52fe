/*
 * Copies data between mapping message trees and the parameters of a JCo function, guided by two
 * root element definitions whose roles are picked by the call direction. load reads the message's
 * StructuredValue and writes into the import or export list, the changing list and the table list
 * through assignResult, assignTables and assignTable, which recurse into structures and table
 * rows. store builds a new Message with a MessageConstructor by walking JCo records through
 * traversFieldList, traverseTable and traversTables. A definition is copied only when its SAP-form
 * name exists in the JCo metadata; all other definitions are ignored. isServerCall decides which
 * definition and which parameter list serve each direction.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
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
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.RfcNameAdapter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class JCoCheckedDataAdapter implements JCoDataAdapter {
	
	
	
	private static Logger logger = Logger.getLogger("emds.runtime");
	/**
	 * Definition that drives load (message into JCo); its "tables" child is looked up once in the
	 * constructor and may be null.
	 */
	private RootElementDef fromOrcToSap;
	private XMLElementDef fromOrcToSapTables;
	/**
	 * Definition that drives store (JCo into message); fromSapToOrcTables is its "tables" child,
	 * or null when there is none.
	 */
	private RootElementDef fromSapToOrc;
	private XMLElementDef fromSapToOrcTables;
	/**
	 * True when SAP called us, so the incoming request fills the message and our response is
	 * written back to SAP.
	 */
	boolean isServerCall;

	/**
	 * For a server call the request definition describes what SAP sends, so it drives store, and
	 * the response definition drives load; for a client call the roles are swapped. A missing
	 * "tables" child leaves the tables field null, and table handling is then skipped in load and
	 * store.
	 */
	public JCoCheckedDataAdapter(boolean isServerCall, RootElementDef requestRootElement, RootElementDef responseRootElement) {
		this.isServerCall = isServerCall;
		if (isServerCall) {
			fromOrcToSap = responseRootElement;
			fromOrcToSapTables = findByName("tables", fromOrcToSap.getChildDefs());
			fromSapToOrc = requestRootElement;
			fromSapToOrcTables = findByName("tables", fromSapToOrc.getChildDefs());
		} else {
			fromOrcToSap = requestRootElement;
			fromOrcToSapTables = findByName("tables", fromOrcToSap.getChildDefs());
			fromSapToOrc = responseRootElement;
			fromSapToOrcTables = findByName("tables", fromSapToOrc.getChildDefs());
		}
	}

	/**
	 * On load a server call fills the export list, which goes back to the caller; a client call
	 * fills the import list it sends.
	 */
	private JCoParameterList getParameterListForLoad(JCoFunction function) {
		if (isServerCall) {
			return function.getExportParameterList();
		}
		return function.getImportParameterList();
	}
	
	/**
	 * The mirror of getParameterListForLoad: a server call reads what SAP imported, and a client
	 * call reads what SAP exported.
	 */
	private JCoParameterList getParameterListForSave(JCoFunction function) {
		if (isServerCall) {
			return function.getImportParameterList();
		}
		return function.getExportParameterList();
	}
	
   
    /**
     * Linear scan that compares only the local part of each name, so the namespace is ignored and
     * the first match wins. Every entry is cast to XMLElementDef. Returns null when nothing
     * matches.
     */
    private XMLElementDef findByName(final String name, final List<BaseContentDef> contents) {
		for (BaseContentDef contentElement : contents) {
			XMLElementDef element = (XMLElementDef) contentElement;
			if( element.getName().getLocalPart().equals(name)) {
				return element;
			}
		}
		return null;
	}


	/**
     * 
     * @param node
     * @param parameters
     * @param contents
     * @throws Exception 
     * 1. check find sap-name for all orc-mapping names
     * 2. if found assign all childs to parmeters/tables/structures
     * 3  if not found - ignore
     */
    public void assignResult(StructuredNode node, JCoRecord parameters, final List<BaseContentDef> contents) throws Exception {
        // For each definition except "tables", which assignTables handles, the local name is
        // turned into a SAP name and checked against the record's metadata. Simple values are read
        // from the node with the definition's type and default, converted by JCoTypAdapter and
        // set. Repeating elements fill a table. Other complex elements recurse into the matching
        // JCo structure.
        logger.entering(getClass().getSimpleName(), "assignResult");
        // A null list, for example a function with no changing parameters, is a no-op rather than
        // an error.
        if (parameters == null) {
            logger.log(Level.FINEST, "JCoCheckedDataAdapter.assignResults: parameters == null ");
            return;
        }
		
        JCoMetaData metaData = parameters.getMetaData();
                
		for(BaseContentDef contentElement : contents) {
		    XMLElementDef element = (XMLElementDef)contentElement;
		    
			if( element.getName().getLocalPart().equals("tables")) {
				continue;
			}

			if( metaData.hasField(RfcNameAdapter.makeSapName(element.getName().getLocalPart()))) {
				if( contentElement.isSimple()) {
					logger.log(Level.FINEST, "JCoCheckedDataAdapter.assignResults: simple value value {0}", element.getName());
					parameters.setValue(RfcNameAdapter.makeSapName(element.getName().getLocalPart()), 
							JCoTypAdapter.convert(node.getChildValue(element.getName(), element.getValueType(), element.getDefaultValue())));
				} else {
					if( element.isMultiple()) {
						/**
						 * if the container contains a list, extract table and assign values
						 */
						assignTable(node, element, parameters.getTable(RfcNameAdapter.makeSapName(element.getName().getLocalPart())));
					} else {
						/**
						 * else extract structure
						 */
						logger.log(Level.FINEST, "JCoCheckedDataAdapter.assignResults: structured value {0}", element.getName());
						// Only the first child node with this name is used; if there is none, the
						// structure keeps its current values.
						NodeIterator nodeIterator = node.selectChildren(element.getName());
						if( nodeIterator.hasNext()) {
							assignResult(nodeIterator.next(),parameters.getStructure(RfcNameAdapter.makeSapName(element.getName().getLocalPart())), element.getChildDefs());
						}
					}
				}
			}
		}
    }

    /**
     * 
     * @param tableNode
     * @param tables
     * @param tableDef
     * @throws Exception 
     * 1. check find sap-name for all orc-mapping names
     * 2. if found assign all childs to tables
     * 3. if not found - ignore
     */
	public void assignTables(StructuredNode tableNode, JCoRecord tables, final BaseContentDef tableDef) throws Exception {
		// Each child definition of tableDef names one JCo table parameter. The lookup uses the
		// same SAP-name mapping as assignResult, and assignTable skips a null table.
		logger.entering(getClass().getSimpleName(), "assignTable");
		// An empty or missing table list leaves nothing to fill.
		if (tables == null || tables.getFieldCount() == 0) {
			logger.log(Level.FINEST, "JCoCheckedDataAdapter.assignTable: no table element found");
			return;
		}

		for( BaseContentDef content : tableDef.getChildDefs()) {
		    XMLElementDef element = (XMLElementDef) content;
		    logger.log(Level.FINEST, "JCoCheckedDataAdapter.element: {0}", element.getName());
		    JCoTable table = tables.getTable(RfcNameAdapter.makeSapName(element.getName().getLocalPart()));
		    assignTable( tableNode, element, table);
		}
	}
	
	/**
	 * Clearing first makes the table hold exactly the rows in the node. appendRow moves the JCo
	 * row pointer to the new row, so the recursive assignResult writes its setValue calls into
	 * that row. For example, three matching child nodes give three rows, each filled from its own
	 * node.
	 */
	private void assignTable(StructuredNode tableNode, XMLElementDef element, JCoTable table) throws Exception {
	    if( table == null) {
	        logger.log(Level.FINEST, "JCoCheckedDataAdapter.element: no table element found {0}", element.getName());
	        return;
	    }
	    table.clear();
	    
        NodeIterator rowIterator = tableNode.selectChildren(element.getName());
        while (rowIterator.hasNext()) {
            logger.log(Level.FINEST, "JCoCheckedDataAdapter.element: appendRow");
            table.appendRow();
            assignResult(rowIterator.next(), table, element.getChildDefs());
        }
	}
	
   /**
     * helper method for XML to SAP / ORC to SAP conversion
     * @param function
     * @param message
     * @throws EpiBaseException
     */
    @Override
    public void load(final JCoFunction function, final Message message) throws EpiBaseException {
        // A null message loads nothing and leaves the function's parameters as they are.
        if( message == null) {
            logger.log(Level.FINE, "No message to load");
            return;
        }
        
        StructuredValue rootValue = null;
        try {
            rootValue = message.getContent(StructuredValue.class);
            // The function name must equal the SAP form of the root element's local name.
            // Otherwise a TechnicalException is thrown, which the catch below wraps again.
            if( function.getName().equals( RfcNameAdapter.makeSapName(fromOrcToSap.getName().getLocalPart()))) {
                // The same child definitions are applied to both lists; each field lands in
                // whichever list's metadata contains it.
                assignResult(rootValue.getRoot(), getParameterListForLoad(function), fromOrcToSap.getChildDefs());
                assignResult(rootValue.getRoot(), function.getChangingParameterList(), fromOrcToSap.getChildDefs());
                if (fromOrcToSapTables != null) {
                    // Table data comes only from the first root child named like the tables
                    // definition.
                    NodeIterator tableNode = rootValue.getRoot().selectChildren(fromOrcToSapTables.getName());
                    if( tableNode.hasNext()) {
                        assignTables(tableNode.next(), function.getTableParameterList(), fromOrcToSapTables);
                    }
                }
            } else {
                throw new TechnicalException( LocalizedStringRepository.get("exception.invalid_rfc_function"), false);
            }
        } catch( Exception e){
            // Every failure, including conversion errors and the name mismatch above, leaves as a
            // TechnicalException with the cause attached.
            throw new TechnicalException(e, true);
        }
        finally {
            // The content is closed whether loading succeeds or fails.
            ResourceHelper.close(rootValue);
        }
        
    }

	/**
     * helper method for SAP-to-ORC conversion
     * @param function
     * @param optimizeForMassdata
     * @return
     * @throws EpiBaseException
     */
    @Override
    public Message store(final JCoFunction function, final boolean optimizeForMassdata) throws EpiBaseException {
        MessageConstructor constructor = null;
        logger.entering(getClass().getSimpleName(), "store");
        
        try {
            QName typeName = fromSapToOrc.getName();
            MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore",
                                                                              MessageStore.class);
            // The builder is created for the root type name; the flag is passed through so large
            // results can be built in mass-data mode.
            constructor = messageStore.getMessageBuilder(typeName, null, MessageConstructor.class, optimizeForMassdata);
            String namespace = typeName.getNamespaceURI();
            // A namespace context is set only for a non-empty namespace URI, so names without a
            // namespace are written without one.
            if( !namespace.equals("")){
                BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
                constructor.setNamespaceContext(namespaces);
            }
            logger.log(Level.FINEST, "traverseFieldList");
            
            // Order matters for the message: import or export fields first, then changing fields,
            // then the tables element.
            traversFieldList( constructor, getParameterListForSave(function), fromSapToOrc.getChildDefs());
            traversFieldList( constructor, function.getChangingParameterList(), fromSapToOrc.getChildDefs());
            
            if(fromSapToOrcTables != null) {
                logger.log(Level.FINEST, "traverseResponse");
                traversTables(constructor, function.getTableParameterList(), fromSapToOrcTables);
            }
            logger.log(Level.FINEST, "getMessage");
            // The message is fetched before the finally block closes the constructor.
            return constructor.getMessage();
        } finally {
            if( constructor != null){
                constructor.close();
            }
        }
    }

    /**
     * helper mehtod for SAP to ORC
     * @param messageConstructor message builder
     * @param tables jco tables
     * @param tableDef definition of the tables element
     * @throws EpiBaseException
     */
    public void traversTables(MessageConstructor messageConstructor, final JCoParameterList tables, final XMLElementDef tableDef) throws EpiBaseException {
        // All tables are wrapped in one element named like tableDef. Each child definition picks
        // its JCo table by SAP name, and that table is emitted row by row.
        logger.entering(getClass().getSimpleName(), "traversTables");
        if (tables == null || tables.getFieldCount() == 0) {
            logger.log(Level.FINEST, "No tables configured");
            return;
        }

        
        logger.log(Level.FINEST, "Table: {0}", tableDef.getName());
        messageConstructor.createElement(tableDef.getName(), null);
        for( BaseContentDef content : tableDef.getChildDefs()) {
            XMLElementDef element = (XMLElementDef) content;
            logger.log(Level.FINEST, "table {0}", element.getName());
            traverseTable( messageConstructor, element, tables.getTable(RfcNameAdapter.makeSapName(element.getName().getLocalPart())));
        }
        messageConstructor.closeElement();
        
    }


	private void traverseTable(MessageConstructor messageConstructor, XMLElementDef element, JCoTable table) throws EpiBaseException {
		logger.log(Level.FINEST, "table {0}", element.getName());
		// setRow positions the table's cursor, so the traversFieldList call reads row i's values.
		// Each row becomes one element named after the definition; a table with no rows emits
		// nothing.
		for (int i = 0; i < table.getNumRows(); i++) {
		    messageConstructor.createElement(element.getName(), null);
			logger.log(Level.FINEST, "Row: {0}",i);
			table.setRow(i);
			traversFieldList( messageConstructor, table, element.getChildDefs());
			messageConstructor.closeElement();
		}
	}
	
	/**
     * helper mehtod for structure to ORC
     * @param messageConstructor message builder
     * @param record JCo record
     * @param contents element definitions
     * @throws EpiBaseException
     */
	public void traversFieldList(MessageConstructor messageConstructor, final JCoRecord record, final List<BaseContentDef> contents) throws EpiBaseException {
        // The mirror of assignResult. Only definitions whose SAP name is in the record's metadata
        // are written, and the "tables" definition is skipped. Repeating elements become one
        // element per row, other complex elements become a nested element, and simple values
        // become leaf elements in definition order.
        logger.entering(getClass().getSimpleName(), "traversFieldList");
		if (record == null) {
		    logger.log(Level.FINEST, "JCoRecord is empty");
			return;
		}
		logger.log(Level.FINEST, "starting traversal of records");

		JCoMetaData metaData = record.getMetaData();
		for( BaseContentDef contentElement : contents) {
		    XMLElementDef element = (XMLElementDef) contentElement;
		    
			if( element.getName().getLocalPart().equals("tables")) {
				continue;
			}

			if( metaData.hasField(RfcNameAdapter.makeSapName(element.getName().getLocalPart()))) {
                logger.log(Level.FINEST, "table {0}", element.getName());
				if( !element.isSimple()) {
					if( element.isMultiple()) {
						/**
						 * if the container contains a table, write child elements to the my message-constructor
						 */
						traverseTable(messageConstructor, element, record.getTable(RfcNameAdapter.makeSapName(element.getName().getLocalPart())));
					} else {
						/**
						 * else generate complex type.
						 */
						messageConstructor.createElement(element.getName(), null);
						traversFieldList( messageConstructor, record.getStructure(RfcNameAdapter.makeSapName(element.getSimpleName())), element.getChildDefs());
						messageConstructor.closeElement();
					}
				} else {
					SimpleType fieldType = element.getValueType();
					
					Object value = record.getValue(RfcNameAdapter.makeSapName(element.getSimpleName()));
					if (value == null && (fieldType != SimpleTypes.STRING || element.isOptional())) {
						// skip empty elements unless they are mandatory strings
						continue;
					}

					// The JCo value is converted to the definition's simple type; for example, a
					// null mandatory STRING reaches this point and is still written.
					messageConstructor.addSimpleElement(element.getName(), JCoTypAdapter.convert(value, fieldType));
				}
			}
		}
    }
}
