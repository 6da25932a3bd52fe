// Stand-in for the host platform: designer command handler
package emds.epi.graph.base.standard;

import emds.epi.decl.exceptions.EpiBaseException;

public interface CommandHandler {
	void executeCommand(GuiCommand command) throws EpiBaseException;

	boolean supportsCommand(GuiCommand command);

	/** element kind the commands belong to, e.g. "MessageType" */
	String getCategory();

	String[] getSupportedCommands();
}
