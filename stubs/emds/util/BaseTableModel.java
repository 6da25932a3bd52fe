// Stand-in for the host platform: table model with declared columns
package emds.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/** Columns come from addColumnDefinition; rows are left to the subclass. */
public abstract class BaseTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private final List<String> headers = new ArrayList<String>();
	private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

	protected void addColumnDefinition(String header, Class<?> columnClass) {
		headers.add(header);
		columnClasses.add(columnClass);
	}

	@Override
	public int getColumnCount() {
		return headers.size();
	}

	@Override
	public String getColumnName(int column) {
		return headers.get(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columnClasses.get(column);
	}

	/** tells the table that all rows changed */
	public void fireCompleteChanged() {
		fireTableDataChanged();
	}
}
