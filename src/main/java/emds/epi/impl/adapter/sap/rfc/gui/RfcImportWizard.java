/*
 * Shows a three-page wizard for importing an SAP RFC definition and, when the user finishes it,
 * runs the import under a wait dialog. The import looks up the JCo destination by the qualified
 * name chosen on page 1 and fetches the function template named on page 3. It emits an XML schema
 * for the request side and for the response side. Each schema then creates a new message type or
 * overwrites the one selected on page 1. Failures are returned rather than thrown and shown in an
 * error dialog once the task finishes.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRepository;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.graph.PositionedWindow;
import emds.epi.graph.dialogs.DefaultPanelSet;
import emds.epi.graph.dialogs.Wizard;
import emds.epi.impl.adapter.sap.RfcSchemaEmitter;
import emds.util.swing.JErrorDialog;
import emds.util.swing.WaitDialogExecutor;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;

import soffico.ui.editorbase.Editor;

public class RfcImportWizard {

	/**
	 * Returns the exception instead of throwing it, so onFinish can show it; null means both
	 * message types were written.
	 */
	private Exception importRFCFromSAPRepository(RfcWizardPage1 page1, RfcWizardPage3 page3, Frame owner, ProcessScenario scenario){
		try {
			JCoDestination destination = JCoDestinationManager.getDestination( page1.getSapDestination().getQualifiedName().toString());
			JCoRepository repository = destination.getRepository();

			JCoFunctionTemplate rfcTemplate = repository.getFunctionTemplate(page3.getRfcFunction());
			// Without overwrite, both combo boxes are empty and both types are created new. With
			// overwrite, only the selected side is rewritten: a selected request and no response
			// updates the request and skips the response.
			if (!page1.isOverwriteEnabled()||(page1.getRequestMessage()!=null)){
				createOrOverwriteMessageType(scenario, page1.getRequestMessage(), rfcTemplate.getName(), createXMLSchemaForRFC(page1.getNamespaceURI(), rfcTemplate, true));
			}
			if (!page1.isOverwriteEnabled()||(page1.getResponseMessage()!=null)){
				// The response type is named from the function name, e.g. "BAPI_X" gives
				// "BAPI_X.Response".
				createOrOverwriteMessageType(scenario,  page1.getResponseMessage(), makeResponseName(rfcTemplate.getName()), createXMLSchemaForRFC(page1.getNamespaceURI(), rfcTemplate, false));
			}
		}
		catch (Exception e) {
			return e;
		}

		return null;
	}


	public void show(Frame owner, ProcessScenario scenario){
		DefaultPanelSet panelSet = new DefaultPanelSet();

		RfcWizardPage1		page1 = new RfcWizardPage1();
		RfcWizardPage2		page2 = new RfcWizardPage2();
		RfcWizardPage3		page3 = new RfcWizardPage3();

		page1.setScenario(scenario);
		page2.setMainSettings(page1);

		page3.setWizardPage1(page1);
		page3.setWizardPage2(page2);

		panelSet.add(page1);
		panelSet.add(page2);
		panelSet.add(page3);

		page1.setNext(page2);
		page2.setPrev(page1);

		page2.setNext(page3);
		page3.setPrev(page2);

		// start returns true only when the user finishes the wizard; cancelling skips the import.
		Wizard wizard = new Wizard(owner, PositionedWindow.IMPORT_RFC, "Remote Function Call import", panelSet);
		if (wizard.start()==true){


			WaitDialogExecutor executor = new WaitDialogExecutor(owner) {
				// Holds the result of executeTask so that onFinish can report it.
				Exception e = null;

				@Override
				protected void executeTask() {
					e = importRFCFromSAPRepository(page1, page3, owner, scenario);
				}
				@Override
				protected void onFinish() {
					if (e!=null){
						JErrorDialog.showErrorDialog("SAP-Channel", "Import of Remote Function Call (RFC)", e);
					}
				}
			};
			executor.start();
		}
	}

	
	/**
	 * The ".Response" suffix is also what page 1 uses to preselect a response type and what its
	 * name check cuts at.
	 */
	public static String makeResponseName(String function){
		return function + ".Response";
	}
	/**
	 * The emitter writes the request or response part of the template, chosen by isRequest, into
	 * an in-memory buffer whose bytes are returned.
	 */
	public byte[] createXMLSchemaForRFC(String namespaceURI, JCoFunctionTemplate rfcTemplate, boolean isRequest) throws XMLStreamException, SQLException, IOException{
		ByteArrayOutputStream	schemaData = new ByteArrayOutputStream();
		RfcSchemaEmitter	emitter = new RfcSchemaEmitter(namespaceURI, schemaData);
		emitter.emitMessage(rfcTemplate, isRequest);
		schemaData.close();
		return schemaData.toByteArray();
	}
	
	/**
	 * A null reference creates a new message type in the scenario's base "MessageType" group;
	 * otherwise the existing one is loaded. Either way it is rebuilt from the schema, tagged with
	 * GENIDOCTYP "RFC", selected in the editor and stored.
	 */
	private void createOrOverwriteMessageType(ProcessScenario scenario, Reference<MessageType> originalReference, String name, byte[] xsdData) throws XMLStreamException, IOException, EpiBaseException	{

		MessageType messageType = null;
		if (originalReference == null) {
			messageType = scenario.create(MessageType.class);
			messageType.setName(name);
			messageType.setGroup(scenario.getBaseGroup("MessageType", MessageType.class).getReference());
		} else {
			messageType = scenario.load(originalReference);
		}
		messageType.initFromXMLSchemaDocument(xsdData);
		ScenarioElementInfo info = scenario.getElementInfo(messageType.getReference());
		info.setProperty("GENIDOCTYP", "RFC");
		Editor.getMainFrame().setSelectedGroupOn(messageType);
		scenario.store(messageType);
	}
}
