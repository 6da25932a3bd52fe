/*
 * Table model with two String columns, function name and description, for RFC function search
 * results. init replaces all rows with a copy of the given list and resetAll empties them. Both
 * signal a full table change so a bound table redraws.
 */
package emds.epi.impl.adapter.sap.rfc.gui;

import emds.util.BaseTableModel;

import java.util.ArrayList;
import java.util.List;

public class FunctionSearchModel extends BaseTableModel {
	
	static class RfcFunctionEntry {
		String funcname;
		String description;
		
		public RfcFunctionEntry(String funcname, String description){
			this.funcname = funcname;
			this.description = description;
		}
	}
	
	private List<RfcFunctionEntry> functionEntries = new ArrayList<RfcFunctionEntry>();
	

	public FunctionSearchModel(){
		addColumnDefinition("Function", String.class);
		addColumnDefinition("Description", String.class);
	}
	
	/**
	 * The entries are copied into the model's own list, so later changes to the argument list do
	 * not change the table.
	 */
	public void init(List<RfcFunctionEntry> result) {
		functionEntries.clear();
		functionEntries.addAll(result);
		fireCompleteChanged();
	}
	
	public void resetAll(){
		functionEntries.clear();
		fireCompleteChanged();
	}
		
	@Override
	public int getRowCount() {
		return functionEntries.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		RfcFunctionEntry entry = functionEntries.get(rowIndex);
		// Column 0 gives the function name; any other column index gives the description.
		return ((columnIndex==0)?entry.funcname:entry.description);
	}
	
	
	
	
}
