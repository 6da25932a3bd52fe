/*
 * Table model listing IdocEntry rows in five columns: idoc name, description, cimtyp, mestyp and
 * release; init replaces the whole list and notifies listeners.
 */
package emds.epi.impl.adapter.sap.idoc.gui;

import emds.util.BaseTableModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IdocSearchModel extends BaseTableModel {

	private List<IdocEntry> idocEntries = new ArrayList<IdocEntry>();
	
	public IdocSearchModel() {
		addColumnDefinition("IDOCTYP", String.class);
		addColumnDefinition("Description", String.class);
		addColumnDefinition("CIMTYP", String.class);
		addColumnDefinition("MESTYP", String.class);
		addColumnDefinition("Release", String.class);
	}

	/**
	 * Returns null for a row at or beyond the list end instead of throwing.
	 */
	public IdocEntry getValue(int row) {
		if (row < idocEntries.size())
			return idocEntries.get(row);
		return null;
	}
	

	public void init(Iterator<IdocEntry> entries) {
		idocEntries.clear();
		while (entries.hasNext()) {
			idocEntries.add(entries.next());
		}
		fireCompleteChanged();
	}
	

	@Override
	public int getRowCount() {
		return idocEntries.size();
	}

	/**
	 * Column indexes 0 to 4 follow the order of the column definitions in the constructor; any
	 * other index yields null.
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		IdocEntry entry = idocEntries.get(rowIndex);
		switch (columnIndex) {
		case 0:
			return entry.idocname;
		case 1:
			return entry.description;
		case 2:
			return entry.cimtyp;
		case 3:
			return entry.mestyp;
		case 4:
			return entry.released;
		}
		return null;
	}
	
}
