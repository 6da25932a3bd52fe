/*
 * Runs a three-page wizard and, once it finishes, imports the chosen IDoc type definition from an
 * SAP system into the process scenario as a message type. The pages are linked in order, and the
 * third page reads the first two. After the wizard completes, a wait-dialog task calls
 * IDOCTYPE_READ_COMPLETE and, if requested, IDOC_RECORD_READ. It then feeds both results to
 * IdocSchemaEmitter and saves the generated root element. An exception from the import is shown in
 * an error dialog; otherwise a success message appears.
 */
package emds.epi.impl.adapter.sap.idoc.gui;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.graph.PositionedWindow;
import emds.epi.graph.dialogs.DefaultPanelSet;
import emds.epi.graph.dialogs.Wizard;
import emds.mapping.type.RootElementDef;
import emds.util.swing.JErrorDialog;
import emds.util.swing.WaitDialogExecutor;

import java.awt.Frame;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;

import soffico.ui.editorbase.Editor;

public class IdocImportWizard {
	Wizard wizard;

	// Name of the remote function call to be executed
	static final String FUNC_NAME = "IDOCTYPE_READ_COMPLETE";

	// Parameters for the remote function
	static final String PARAM_IDOCTYP = "PI_IDOCTYP";
	static final String PARAM_CIMTYP = "PI_CIMTYP";
	static final String PARAM_RELEASE = "PI_RELEASE";
	static final String PARAM_VERSION = "PI_VERSION";

	/**
	 * Returns the first exception thrown anywhere in the import, or null on success, so the caller
	 * can report it after the task ends instead of propagating it.
	 */
	private Exception importIdocDefinitionFromSAP(IdocWizardPage1 page1,
			IdocWizardPage2 page2, IdocWizardPage3 page3, Frame owner,
			ProcessScenario scenario) {
		try {

			JCoDestination destination = JCoDestinationManager
					.getDestination(page1.getSapDestination().getQualifiedName()
							.toString());
			JCoRepository repository = destination.getRepository();
			JCoFunction rfcIdocComplete = repository.getFunction(FUNC_NAME);
			JCoFunction rfcIdocControl = null;

			IdocEntry entry = page3.getIdocEntry();

			// The type name, cimtyp and release come from the row chosen on page three; only the
			// version is taken from page two's text field.
			rfcIdocComplete.getImportParameterList().setValue(PARAM_IDOCTYP,
					entry.idocname);
			rfcIdocComplete.getImportParameterList().setValue(PARAM_CIMTYP,
					entry.cimtyp);
			rfcIdocComplete.getImportParameterList().setValue(PARAM_RELEASE,
					entry.released);

			rfcIdocComplete.getImportParameterList().setValue(PARAM_VERSION,
					page2.getVersion());

			rfcIdocComplete.execute(destination);

			// The control record function is looked up and executed only when requested; otherwise
			// rfcIdocControl stays null and the emitter skips the control record element.
			if (page1.wantControlRecord()) {
				rfcIdocControl = repository
						.getFunction("IDOC_RECORD_READ");
				rfcIdocControl.execute(destination);
			}

			IdocSchemaEmitter emitter = new IdocSchemaEmitter(page1
					.getNamespaceURI());
			// emitMessage must run before getMessageName and getRootElement, since both stay null
			// until it builds the schema.
			emitter.emitMessage(rfcIdocComplete, rfcIdocControl);
			createMessageType(scenario, page1.getTargetMessage(), emitter
					.getMessageName(), emitter.getRootElement());

		} catch (Exception e) {
			return e;
		}

		return null;
	}

	public void show(final Frame owner, final ProcessScenario scenario) {
		DefaultPanelSet panelSet = new DefaultPanelSet();

		final IdocWizardPage1 page1 = new IdocWizardPage1(scenario);
		final IdocWizardPage2 page2 = new IdocWizardPage2();
		final IdocWizardPage3 page3 = new IdocWizardPage3();

		panelSet.add(page1);
		panelSet.add(page2);
		panelSet.add(page3);

		page1.setScenario(scenario);
		page3.setWizardPage1(page1);
		page3.setWizardPage2(page2);
		page1.setWizardPage3(page3);

		page1.setNext(page2);
		page2.setPrev(page1);
		page2.setNext(page3);
		page3.setPrev(page2);

		Wizard wizard = new Wizard(owner, PositionedWindow.IMPORT_IDOC,
				"IDOC import", panelSet);

		// The import runs only when start returns true; otherwise the wizard is dropped without
		// touching the scenario.
		if (wizard.start()) {
			WaitDialogExecutor executor = new WaitDialogExecutor(owner) {

				// Carries the result of executeTask to onFinish, which picks the error or success
				// dialog from it.
				Exception e = null;

				protected void executeTask() {
					e = importIdocDefinitionFromSAP(page1, page2, page3, owner,
							scenario);
				}

				protected void onFinish() {
					if (e != null) {
						JErrorDialog.showErrorDialog("IDOC-Channel",
								"Import of IDOC-Definitions", e);
					} else {
						JErrorDialog.showInfoDialog("IDOC-Channel",
								"Import of IDOC-Definitions",
								"IDOC was successfully imported");
					}
				}
			};
			executor.start();
		}

	}

	/**
	 * With a reference, the existing message type is loaded, its content is replaced and its own
	 * name is kept, so name is ignored. Without a reference, a new type is created under name. In
	 * both cases the type is moved to the base MessageType group, given the property
	 * GENIDOCTYP=IDOC, selected in the tree and stored.
	 */
	private void createMessageType(ProcessScenario scenario,
			Reference<MessageType> reference, String name,
			RootElementDef idocType) throws XMLStreamException, IOException,
			EpiBaseException {
		MessageType messageType = null;
		if (reference != null) {
			messageType = scenario.load(reference);
		} else {
			messageType = scenario
					.create(MessageType.class);
			messageType.setName(name);
		}
		messageType.setGroup(scenario
				.getBaseGroup("MessageType", MessageType.class).getReference());
		messageType.setContent(idocType);

		ScenarioElementInfo info = scenario.getElementInfo(messageType
				.getReference());
		info.setProperty("GENIDOCTYP", "IDOC");

		// Mark the new MessageType in tree
		Editor.getMainFrame().setSelectedGroupOn(messageType);
		scenario.store(messageType);
	}

}
