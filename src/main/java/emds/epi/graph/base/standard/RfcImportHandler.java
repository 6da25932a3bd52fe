/*
 * Handles the two SAP import commands for a scenario. It first checks that SAP support is enabled,
 * then opens the RFC or IDoc import wizard, owned by the command's owner and bound to the
 * command's scenario.
 */
package emds.epi.graph.base.standard;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.graph.runtime.RfcConfigurationCheck;
import emds.epi.impl.adapter.sap.idoc.gui.IdocImportWizard;
import emds.epi.impl.adapter.sap.rfc.gui.RfcImportWizard;

/**
 * Command Handler for commands related to the import of SAP RFC interfaces.
 */
public class RfcImportHandler implements CommandHandler {

	/** Command for import of RFC Interface definition **/
	public static final String COMMAND_RFC = "IMPORT.RFC";
	/** Command for import of IDOC definition. **/
	public static final String COMMAND_IDOC = "IMPORT.IDOC";

	/**
	 * Both supportsCommand and getSupportedCommands read this array, so a string added here is
	 * accepted by both, but executeCommand also needs its own branch or the command does nothing.
	 */
	static final String[] COMMAND_MAP = {
			COMMAND_RFC, 
			COMMAND_IDOC};

	/**
	 * The command must be a ScenarioGuiCommand. The enablement check runs before dispatch, so
	 * while SAP support is off a ConfigurationException is thrown and no wizard opens. An unknown
	 * command string passes silently.
	 */
	public void executeCommand(GuiCommand command) throws EpiBaseException {
		ScenarioGuiCommand scenarioCommand = (ScenarioGuiCommand) command;
		RfcConfigurationCheck.checkJcoConfigured();

		if (command.getCommand().equals(COMMAND_RFC)) {
			RfcImportWizard rfcWizard = new RfcImportWizard();
			rfcWizard.show(command.getOwner(), scenarioCommand.getScenario());
		} else if (command.getCommand().equals(COMMAND_IDOC)) {
			IdocImportWizard idocWizard = new IdocImportWizard();
			idocWizard.show(command.getOwner(), scenarioCommand.getScenario());
		}
	}

	public boolean supportsCommand(GuiCommand gcommand) {
		for (String command : COMMAND_MAP) {
			if (command.equals(gcommand.getCommand())) {
				return true;
			}
		}
		return false;
	}

	public String getCategory() {
		return "MessageType";
	}

	/**
	 * Returns the shared static array itself; writing into it changes what supportsCommand
	 * accepts.
	 */
	public String[] getSupportedCommands() {
		return COMMAND_MAP;
	}

}
