/*
 * Provides the wizard page that lists the RFC function modules matching the search criteria and
 * lets the user pick one. On activation the table is cleared and a WaitDialogExecutor runs the
 * search: searchRFCList builds the RFC_FUNCTION_SEARCH call from page 1's SAP destination and page
 * 2's name, group and language fields. It collects the hits into a list, which onFinish loads into
 * the table model. setWizardPage1 and setWizardPage2 must be called before the page is activated.
 * checkInputFields blocks leaving the page until a row is selected, and getRfcFunction returns
 * that row's first column.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoTable;

import emds.epi.graph.dialogs.LinkedPanelDescriptor;
import emds.epi.impl.adapter.sap.rfc.gui.FunctionSearchModel.RfcFunctionEntry;
import emds.util.swing.JErrorDialog;
import emds.util.swing.WaitDialogExecutor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXTable;

public class RfcWizardPage3 extends LinkedPanelDescriptor {

    /**
     * Read only by searchRFCList, which dereferences both pages without a null check, so both must
     * be set before onActivate runs.
     */
    private RfcWizardPage1 wizardPage1;
    private RfcWizardPage2 wizardPage2;

    private JXTable rfcFunctionTable;
    private JScrollPane scrollPane;
    /**
     * Emptied on every activation and refilled from the search hits; getRfcFunction reads its
     * column 0.
     */
    private FunctionSearchModel tableModel;

    public RfcWizardPage3() {
        super("Select rfc function");
        createComponents();
    }

    public void createComponents() {
        tableModel = new FunctionSearchModel();
        rfcFunctionTable = new JXTable(tableModel);
        // Single selection means getSelectedRow identifies the one function to import.
        rfcFunctionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rfcFunctionTable.setVisibleRowCount(10);
        rfcFunctionTable.setHorizontalScrollEnabled(true);
        rfcFunctionTable.setColumnControlVisible(true);
        scrollPane = new JScrollPane(rfcFunctionTable);
    }

    public void setWizardPage1(RfcWizardPage1 wizardPage1) {
        this.wizardPage1 = wizardPage1;
    }

    public void setWizardPage2(RfcWizardPage2 wizardPage2) {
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
     * Runs RFC_FUNCTION_SEARCH against the destination chosen on page 1 and appends each hit to
     * functionEntries. Returns the JCoException, or the error that no SAP system is chosen, instead
     * of throwing so the background task can hand it to onFinish; null means success.
     */
    private Exception searchRFCList(List<RfcFunctionEntry> functionEntries) {
        try {
            if (wizardPage1.getSapDestination() == null)
                return new IllegalStateException("No SAP system selected");
            // The JCo destination is looked up by the string form of the qualified name of the
            // destination selected on page 1.
            JCoDestination destination = JCoDestinationManager.getDestination(wizardPage1.getSapDestination().getQualifiedName().toString());
            JCoRepository repository = destination.getRepository();
            JCoFunction rfcFuncSearch = repository.getFunction("RFC_FUNCTION_SEARCH");
            // setup search criteria
            rfcFuncSearch.getImportParameterList().setValue("FUNCNAME", wizardPage2.getFunction());
            if (wizardPage2.getGroup().length() > 0)
                rfcFuncSearch.getImportParameterList().setValue("GROUPNAME", wizardPage2.getGroup());
            if (wizardPage2.getLang().length() > 0)
                rfcFuncSearch.getImportParameterList().setValue("LANGUAGE", wizardPage2.getLang());
            // execute function
            rfcFuncSearch.execute(destination);
            JCoTable result = rfcFuncSearch.getTableParameterList().getTable("FUNCTIONS");
            // fill result list
            for (int i = 0; i < result.getNumRows(); i++) {
                result.setRow(i);
                functionEntries.add(new RfcFunctionEntry(result.getString("FUNCNAME"), result.getString("STEXT")));
            }
        }
        catch (JCoException e) {
            return e;
        }
        return null;
    }

    @Override
    public void onActivate() {
        // The table is cleared before the search starts, so results from an earlier activation
        // disappear even when this search fails.
        tableModel.resetAll();
        WaitDialogExecutor executor = new WaitDialogExecutor(scrollPane) {

            // These fields of the anonymous executor carry data between the two callbacks:
            // executeTask fills them, and onFinish reads them.
            Exception e = null;
            List<RfcFunctionEntry> functionEntries = new ArrayList<RfcFunctionEntry>();

            @Override
            protected void executeTask() {
                e = searchRFCList(functionEntries);
            }

            @Override
            protected void onFinish() {
                // On failure the error dialog is shown and the table stays empty as cleared above.
                if (e != null)
                    JErrorDialog.showErrorDialog("SAP-Channel", "Lookup in SAP repository", e);
                else {
                    tableModel.init(functionEntries);
                    // When the search returns exactly one hit it is preselected, so the user can
                    // go on without clicking; with zero or several hits nothing is selected and
                    // checkInputFields blocks.
                    if (tableModel.getRowCount() == 1) {
                        rfcFunctionTable.getSelectionModel().setSelectionInterval(0, 0);
                    }
                }
            }

        };
        executor.start();
    }

    public String getRfcFunction() {
        // Returns the selected row's column 0 cast to String, or null when no row is selected.
        int row = rfcFunctionTable.getSelectedRow();
        if (row >= 0) {
            return (String) tableModel.getValueAt(row, 0);
        } else {
            return null;
        }
    }

    @Override
    public boolean checkInputFields() {
        // With no selection an error dialog with a single OK button is shown, its return value is
        // ignored, and the page reports false.
        if (rfcFunctionTable.getSelectedRow() < 0) {
            JOptionPane.showConfirmDialog(
                scrollPane,
                "Please select one entry for import",
                "Import of rfc-function type",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public String getTaskDescription() {
        return "Select the function that should be imported\nMessage types are created for the request and response parameters";
    }

}
