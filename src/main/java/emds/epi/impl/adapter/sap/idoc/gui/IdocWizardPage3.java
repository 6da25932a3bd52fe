package emds.epi.impl.adapter.sap.idoc.gui;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;

import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.util.swing.JErrorDialog;
import emds.util.swing.WaitDialogExecutor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXTable;

/**
 * Wizard page that lists the IDoc types read from the SAP system, filtered by the criteria of the previous page.
 */
public class IdocWizardPage3 extends LinkedPanelDescriptor  {
	static final String PARAM_PIRELEASE = "PI_RELEASE";

	private List<IdocEntry> idocEntries = new ArrayList<IdocEntry>();

	private IdocWizardPage1 wizardPage1;
	private IdocWizardPage2 wizardPage2;

	private JXTable idocTable;
	private JScrollPane scrollPane;
	private IdocSearchModel tableModel;

	/**
	 * Calls the constructor of the superclass and creates the components of this page
	 */
	public IdocWizardPage3() {
		super("Select required dico");

		createComponents();
	}

	/**
	 * Creates all components of this panels
	 */
	public void createComponents() {
		tableModel = new IdocSearchModel();
		idocTable = new JXTable(tableModel);
		idocTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		idocTable.setVisibleRowCount(10);
		idocTable.setHorizontalScrollEnabled(true);
		idocTable.setColumnControlVisible(true);

		scrollPane = new JScrollPane(idocTable);
	}

	/**
	 * @param wizardPage1 the wizardPage1 to set
	 */
	public void setWizardPage1(IdocWizardPage1 wizardPage1) {
		this.wizardPage1 = wizardPage1;
	}

	/**
	 * @param wizardPage2 the wizardPage2 to set
	 */
	public void setWizardPage2(IdocWizardPage2 wizardPage2) {
		this.wizardPage2 = wizardPage2;
	}

	@Override
	public Component getPanelComponent() {
		return scrollPane;
	}

	@Override
	public String getTitle() {
		return "Select RFC-Function";
	}

	/**
	 * Initializes the list of IDoc entries from the table <code>PT_MESSAGES</code>, sorted by IDoc name
	 *
	 * @param table the content of the table <code>PT_MESSAGES</code>
	 */
	public void init(JCoTable table) {
		// Drops the entries of an earlier call, so a repeated call replaces the list instead of
		// appending to it.
		idocEntries.clear();
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			idocEntries.add(new IdocEntry(
					table.getString("IDOCTYP"),
					table.getString("DESCRP"),
					table.getString("CIMTYP"),
					table.getString("MESTYP"),
					table.getString("RELEASED")
			));
		}
		// Sorted by IDoc name only; entries with the same name keep their row order, since
		// Collections.sort is stable.
		Collections.sort(idocEntries, new Comparator<IdocEntry>() {
			public int compare(IdocEntry o1, IdocEntry o2) {
				return o1.idocname.compareTo(o2.idocname);
			}
		});
	}

	/**
	 * Converts a DOS like filter pattern to a regular expression
	 *
	 * @param pattern DOS like filter pattern
	 * @return regular expression
	 */
	private String getRegExPattern(String pattern) {
		// An empty or null filter matches everything; other regex characters in the pattern, such
		// as "[" or "+", are passed on unescaped.
		if ((pattern == null) || (pattern.length() == 0)) {
			return ".*";
		}

		// The dot must be escaped before the star and question mark are replaced, or the dots they
		// insert would be escaped as well.
		pattern = pattern.replace(".", "\\.");
		pattern = pattern.replace("*", ".*");
		// "?" becomes ".?", so it matches zero or one character; "AB?" matches both "AB" and
		// "ABC".
		pattern = pattern.replace("?", ".?");
		return pattern;
	}

	/**
	 * Transforms a DOS like filter pattern to a regular expression pattern object used to filter the dataset
	 *
	 * @param filter DOS like filter pattern
	 * @return regular expression pattern object
	 */
	private Pattern createPatternForFilter(String filter) {
		return Pattern.compile(getRegExPattern(filter));
	}

	/**
	 * @return an filter iterator
	 */
	private Iterator<IdocEntry> applyFilterToIdocList() {
		final Pattern idocTyp, enhancement, release;
		idocTyp = createPatternForFilter(wizardPage2.getIdocType());
		enhancement = createPatternForFilter(wizardPage2.getEnhancement());
		release = createPatternForFilter(wizardPage2.getRelease());

		// The iterator reads idocEntries directly without copying, so the list must not change
		// while it is consumed.
		Iterator<IdocEntry> filteredIterator = new Iterator<IdocEntry>() {
			int pos = 0;

			/**
			 * Checks if the IDoc entry is part of the filtered dataset
			 *
			 * @param currentLine index of the entry
			 * @return <code>true</code>, the entry is part of the filtered dataset
			 */
			private boolean matchFilter(int currentLine) {
				IdocEntry entry = idocEntries.get(currentLine);
				// Patterns are tested with matches(), so each filter must cover the whole field;
				// "MAT*" matches "MATMAS05", but "MAT" does not.
				if (!idocTyp.matcher(entry.idocname).matches()) {
					return false;
				}
				if (!release.matcher(entry.released).matches()) {
					return false;
				}
				if (!enhancement.matcher(entry.cimtyp).matches()) {
					return false;
				}

				return true;
			}

			// hasNext advances pos past non-matching entries and stops on a match; next then
			// returns that entry, so next is only valid right after hasNext returned true.
			public boolean hasNext() {
				while (pos < idocEntries.size()) {
					if (matchFilter(pos)) {
						return true;
					}
					pos++;
				}
				return false;
			}

			public IdocEntry next() {
				return idocEntries.get(pos++);
			}
		};
		return filteredIterator;
	}

	/**
	 * Loads the list of IDoc types with messages from SAP, unless it is already loaded
	 *
	 * @return the exception that occurred (also when no SAP system is chosen), or <code>null</code> on success
	 */
	private Exception loadIdocListFromSAP() {
		try {
			// The SAP call happens only while the list is empty; reset() clears it so the next
			// activation reloads.
			if (idocEntries.size() == 0) {
				if (wizardPage1.getSapDestination() == null) {
					return new IllegalStateException("No SAP system selected");
				}
				JCoDestination destination = JCoDestinationManager.getDestination(wizardPage1.getSapDestination().getQualifiedName().toString());

				// get function template from repository
				JCoRepository repository = destination.getRepository();
				JCoFunction rfcFuncSearch = repository.getFunction("IDOCTYPES_LIST_WITH_MESSAGES");

				// execute function IDOCTYPES_LIST_WITH_MESSAGES
				rfcFuncSearch.getImportParameterList().setValue(PARAM_PIRELEASE, "");
				rfcFuncSearch.execute(destination);
				JCoTable result = rfcFuncSearch.getTableParameterList().getTable("PT_MESSAGES");
				init(result);
			}
			return null;
		} catch (JCoException e) {
			// Only JCoException is returned to the caller; other runtime exceptions propagate out
			// of the task.
			return e;
		}
	}

	/**
	 * This page is about to be displayed
	 * -query dialog
	 * -set the model
	 */
	public void onActivate() {
		WaitDialogExecutor executor = new WaitDialogExecutor(scrollPane) {
			Exception e = null;

			protected void executeTask() {
				// Runs inside the executor's task; the result is kept in the field so onFinish can
				// decide between error dialog and table update.
				e = loadIdocListFromSAP();
			}

			protected void onFinish() {
				if (e != null) {
					JErrorDialog.showErrorDialog("SAP-Channel", "Lookup in SAP repository", e);
				} else {
					tableModel.init(applyFilterToIdocList());
					// With exactly one matching entry it is preselected, so the user can proceed
					// without clicking.
					if (tableModel.getRowCount() == 1) {
						idocTable.getSelectionModel().setSelectionInterval(0, 0);
					}
				}
			}
		};
		executor.start();
	}

	/**
	 * Returns the selected IDoc entry, or <code>null</code> if none is selected
	 */
	public IdocEntry getIdocEntry() {
		int row = idocTable.getSelectedRow();
		if (row >= 0) {
			return tableModel.getValue(row);
		}
		return null;
	}

	/**
	 * Checks if a selection was performed
	 *
	 * @return <code>true</code>, an entry is selected
	 */
	@Override
	public boolean checkInputFields() {
		// A negative row means nothing is selected; the page blocks until one entry is chosen.
		if (idocTable.getSelectedRow() < 0) {
			JOptionPane.showConfirmDialog(scrollPane,
					"Please select one entry for import",
					"Import of rfc-function type",
					JOptionPane.PLAIN_MESSAGE,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * This page is about to be hidden again.
	 */
	public void onDeactivate() {
	}

	@Override
	public String getTaskDescription() {
		return "Select the function that should be imported\n" +
				"Message types are created for the request and response parameters";
	}

	public void reset() {
		idocEntries.clear();
	}
}
