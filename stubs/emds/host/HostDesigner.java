// Stand-in for the host platform: the designer's main frame
package emds.host;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.graph.base.standard.CommandHandler;
import emds.epi.graph.base.standard.ScenarioGuiCommand;
import emds.util.swing.JErrorDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import soffico.ui.editorbase.Editor;

/**
 * Lists the scenario's elements ("Kind: name", list named "elements"); one button per command of the
 * registered command handlers (label and name = the command, e.g. "IMPORT.RFC"), and "Edit" (also
 * double click) opening the selected entry or channel in its registered dialog. Open it with
 * {@link #open}; it is then {@link Editor#getMainFrame()}.
 */
public class HostDesigner extends JFrame {
	private static final long serialVersionUID = 1L;

	private final ProcessScenario scenario;
	private final HostDesignerRegistry registry;
	private final DefaultListModel<ScenarioElement> elements = new DefaultListModel<ScenarioElement>();
	private final JList<ScenarioElement> list = new JList<ScenarioElement>(elements);

	/** opens the designer on the scenario (on the event thread) and makes it the main frame */
	public static HostDesigner open(final ProcessScenario scenario, final HostDesignerRegistry registry) {
		return HostSwing.onEventThread(new Supplier<HostDesigner>() {
			public HostDesigner get() {
				HostDesigner designer = new HostDesigner(scenario, registry);
				designer.setVisible(true);
				return designer;
			}
		});
	}

	public HostDesigner(ProcessScenario scenario, HostDesignerRegistry registry) {
		super("Designer - " + scenario.getIdentifier());
		this.scenario = scenario;
		this.registry = registry;
		setName("designer");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		list.setName("elements");
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(15);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
				ScenarioElement e = (ScenarioElement) value;
				return super.getListCellRendererComponent(l, e.getClass().getSimpleName() + ": " + e, index, selected, focus);
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
					edit(list.getSelectedValue());
				}
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (CommandHandler handler : registry.getCommandHandlers()) {
			for (final String command : handler.getSupportedCommands()) {
				buttons.add(HostSwing.button(command, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							executeCommand(command);
						} catch (EpiBaseException | RuntimeException ex) {
							JErrorDialog.showErrorDialog("Designer", "The command " + command + " failed", ex);
						}
					}
				}));
			}
		}
		buttons.add(HostSwing.button("Edit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (list.getSelectedValue() != null) {
					edit(list.getSelectedValue());
				}
			}
		}));

		getContentPane().add(buttons, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		refresh();
		pack();
		Editor.setMainFrame(this);
	}

	public ProcessScenario getScenario() {
		return scenario;
	}

	/** re-reads the scenario's elements, keeping the selection */
	public void refresh() {
		HostSwing.onEventThread(new Supplier<Void>() {
			public Void get() {
				ScenarioElement selected = list.getSelectedValue();
				elements.clear();
				for (ScenarioElement e : scenario.getElements(ScenarioElement.class)) {
					elements.addElement(e);
				}
				list.setSelectedValue(selected, true);
				return null;
			}
		});
	}

	/** selects the element in the list (re-reading the scenario first) */
	public void setSelectedGroupOn(final ScenarioElement element) {
		refresh();
		HostSwing.onEventThread(new Supplier<Void>() {
			public Void get() {
				list.setSelectedValue(element, true);
				return null;
			}
		});
	}

	public ScenarioElement getSelectedElement() {
		return HostSwing.onEventThread(new Supplier<ScenarioElement>() {
			public ScenarioElement get() {
				return list.getSelectedValue();
			}
		});
	}

	/** creates a named element in the scenario (a channel gets onCreation), stores and selects it */
	public <T extends ScenarioElement> T createElement(Class<T> type, String name) throws EpiBaseException {
		T element = scenario.create(type);
		element.setName(name);
		scenario.store(element);
		setSelectedGroupOn(element);
		return element;
	}

	/** runs the command with the first registered handler that supports it */
	public void executeCommand(String command) throws EpiBaseException {
		ScenarioGuiCommand guiCommand = new ScenarioGuiCommand(command, this, scenario);
		for (CommandHandler handler : registry.getCommandHandlers()) {
			if (handler.supportsCommand(guiCommand)) {
				handler.executeCommand(guiCommand);
				refresh();
				return;
			}
		}
		throw new IllegalArgumentException("No command handler supports " + command);
	}

	/** opens the element's dialog (modal); true when it was closed with OK */
	public boolean edit(ScenarioElement element) {
		boolean accepted = false;
		if (element instanceof EnvironmentEntry) {
			accepted = new HostEntryDialog(this, registry, scenario, (EnvironmentEntry) element).open();
		} else if (element instanceof Channel) {
			accepted = new HostChannelDialog(this, registry, scenario, (Channel) element).open();
		} else {
			JErrorDialog.showInfoDialog("Designer", "There is no editor for", String.valueOf(element));
		}
		refresh();
		return accepted;
	}

}
