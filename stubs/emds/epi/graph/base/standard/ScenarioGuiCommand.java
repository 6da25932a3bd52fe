// Stand-in for the host platform: a designer command on the open scenario
package emds.epi.graph.base.standard;

import emds.epi.decl.modell.ProcessScenario;

import java.awt.Frame;

public class ScenarioGuiCommand extends GuiCommand {
	private final ProcessScenario scenario;

	public ScenarioGuiCommand(String command, Frame owner, ProcessScenario scenario) {
		super(command, owner);
		this.scenario = scenario;
	}

	public ProcessScenario getScenario() {
		return scenario;
	}
}
