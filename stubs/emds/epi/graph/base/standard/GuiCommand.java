// Stand-in for the host platform: a command the designer hands to a command handler
package emds.epi.graph.base.standard;

import java.awt.Frame;

public class GuiCommand {
	private final String command;
	private final Frame owner;

	public GuiCommand(String command, Frame owner) {
		this.command = command;
		this.owner = owner;
	}

	public String getCommand() {
		return command;
	}

	/** the frame that dialogs of the command belong to */
	public Frame getOwner() {
		return owner;
	}
}
