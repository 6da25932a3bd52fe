// Stand-in for the host platform: modal wizard dialog over a set of pages
package emds.epi.graph.dialogs;

import emds.epi.graph.PositionedWindow;
import emds.host.HostSwing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Buttons "Back", "Next", "Finish", "Cancel" (also their component names). The dialog is named
 * "wizard." + the PositionedWindow, the page title label "wizard.title", the task text "wizard.description".
 */
public class Wizard {
	private final Frame owner;
	private final PositionedWindow position;
	private final String title;
	private final List<LinkedPanelDescriptor> pages;

	private JDialog dialog;
	private CardLayout cards;
	private JPanel cardPanel;
	private JLabel pageTitle;
	private JTextArea pageDescription;
	private JButton back, next, finish, cancel;
	private LinkedPanelDescriptor current;
	private boolean finished;

	public Wizard(Frame owner, PositionedWindow position, String title, DefaultPanelSet panelSet) {
		this.owner = owner;
		this.position = position;
		this.title = title;
		this.pages = panelSet.getPanels();
	}

	/** shows the wizard modally; true when it ended with Finish, false on Cancel */
	public boolean start() {
		return HostSwing.onEventThread(new Supplier<Boolean>() {
			public Boolean get() {
				return runModal();
			}
		});
	}

	private boolean runModal() {
		if (pages.isEmpty()) {
			return false;
		}
		finished = false;
		dialog = new JDialog(owner, title, true);
		dialog.setName("wizard." + position);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dialog.dispose();
			}
		});

		pageTitle = new JLabel();
		pageTitle.setName("wizard.title");
		pageTitle.setFont(pageTitle.getFont().deriveFont(Font.BOLD));
		pageDescription = new JTextArea(3, 40);
		pageDescription.setName("wizard.description");
		pageDescription.setEditable(false);
		pageDescription.setOpaque(false);
		JPanel header = new JPanel(new BorderLayout(0, 4));
		header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		header.add(pageTitle, BorderLayout.NORTH);
		header.add(pageDescription, BorderLayout.CENTER);

		cards = new CardLayout();
		cardPanel = new JPanel(cards);
		cardPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		for (int i = 0; i < pages.size(); i++) {
			cardPanel.add(pages.get(i).getPanelComponent(), String.valueOf(i));
		}

		back = HostSwing.button("Back", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				show(preceding(current));
			}
		});
		next = HostSwing.button("Next", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (leave()) {
					show(following(current));
				}
			}
		});
		finish = HostSwing.button("Finish", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (leave()) {
					finished = true;
					dialog.dispose();
				}
			}
		});
		cancel = HostSwing.button("Cancel", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(back);
		buttons.add(next);
		buttons.add(finish);
		buttons.add(cancel);

		dialog.getContentPane().add(header, BorderLayout.NORTH);
		dialog.getContentPane().add(cardPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);

		show(pages.get(0));
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return finished;
	}


	/** checks the current page and deactivates it; false keeps it open */
	private boolean leave() {
		if (!current.checkInputFields()) {
			return false;
		}
		current.onDeactivate();
		return true;
	}

	private void show(LinkedPanelDescriptor page) {
		current = page;
		page.onActivate();
		pageTitle.setText(page.getTitle());
		pageDescription.setText(page.getTaskDescription());
		cards.show(cardPanel, String.valueOf(pages.indexOf(page)));
		back.setEnabled(preceding(page) != null);
		next.setEnabled(following(page) != null);
		finish.setEnabled(following(page) == null);
	}

	/** the linked next page, else the next one of the set */
	private LinkedPanelDescriptor following(LinkedPanelDescriptor page) {
		if (page.getNext() != null && pages.contains(page.getNext())) {
			return page.getNext();
		}
		int i = pages.indexOf(page);
		return i + 1 < pages.size() ? pages.get(i + 1) : null;
	}

	/** the linked previous page, else the previous one of the set */
	private LinkedPanelDescriptor preceding(LinkedPanelDescriptor page) {
		if (page.getPrev() != null && pages.contains(page.getPrev())) {
			return page.getPrev();
		}
		int i = pages.indexOf(page);
		return i > 0 ? pages.get(i - 1) : null;
	}
}
