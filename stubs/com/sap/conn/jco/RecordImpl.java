// Stand-in for the SAP Java Connector API: records (parameter lists, structures, tables) and their fields
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;

import sapsystem.FieldDef;

/** Values of a record: simple values by type (see Values), structures and tables as objects. */
abstract class RecordImpl implements JCoRecord {

	final MetaDataImpl md;

	RecordImpl(MetaDataImpl md) {
		this.md = md;
	}

	/** Values of the current row. */
	abstract Object[] row();

	final Object[] newRow() {
		Object[] row = new Object[md.getFieldCount()];
		for (int i = 0; i < row.length; i++) {
			FieldDef f = md.field(i);
			if (f.isStructure()) {
				row[i] = new Structure(md.record(i));
			} else if (f.isTable()) {
				row[i] = new Table(md.record(i));
			} else {
				row[i] = Values.fresh(f);
			}
		}
		return row;
	}

	final int index(String name) {
		int i = md.indexOf(name);
		if (i < 0) {
			throw new JCoRuntimeException(101, "JCO_ERROR_FIELD_NOT_FOUND", "Field " + name + " is not a member of " + md);
		}
		return i;
	}

	final void set(int i, Object value) {
		FieldDef f = md.field(i);
		if (f.getFields() != null) {
			// In this stub, a wrong-kind field gives a plain JCoRuntimeException with key
			// JCO_ERROR_CONVERSION, whereas JCo throws its ConversionException subclass; catching
			// JCoRuntimeException and testing getKey() works for both.
			if (!(value instanceof RecordImpl)) {
				throw new JCoRuntimeException(101, "JCO_ERROR_CONVERSION", "Field " + f.getName() + " is a "
						+ FieldDef.typeName(f.getType()) + " and takes no simple value");
			}
			((RecordImpl) row()[i]).assign((RecordImpl) value);
		} else {
			row()[i] = Values.convert(f, value);
		}
	}

	/** Copies the values of the fields with the same names (deep). */
	void assign(RecordImpl from) {
		copyRow(from.md, from.row());
	}

	final void copyRow(MetaDataImpl fromMd, Object[] from) {
		Object[] to = row();
		for (int i = 0; i < to.length; i++) {
			int j = fromMd.indexOf(md.getName(i));
			if (j < 0) {
				continue;
			}
			if (to[i] instanceof RecordImpl && from[j] instanceof RecordImpl) {
				((RecordImpl) to[i]).assign((RecordImpl) from[j]);
			} else if (md.field(i).getFields() == null) {
				to[i] = Values.convert(md.field(i), Values.copy(from[j]));
			}
		}
	}

	public JCoMetaData getMetaData() {
		return md;
	}

	public int getFieldCount() {
		return md.getFieldCount();
	}

	public void setValue(String name, Object value) {
		set(index(name), value);
	}

	public Object getValue(String name) {
		return row()[index(name)];
	}

	public String getString(String name) {
		int i = index(name);
		return Values.text(md.field(i), row()[i]);
	}

	public int getInt(String name) {
		int i = index(name);
		return (int) Values.toLong(md.field(i), row()[i]);
	}

	public long getLong(String name) {
		int i = index(name);
		return Values.toLong(md.field(i), row()[i]);
	}

	public JCoTable getTable(String name) {
		Object v = row()[index(name)];
		if (!(v instanceof JCoTable)) {
			throw new JCoRuntimeException(101, "JCO_ERROR_CONVERSION", "Field " + name + " of " + md + " is not a table");
		}
		return (JCoTable) v;
	}

	public JCoStructure getStructure(String name) {
		Object v = row()[index(name)];
		if (!(v instanceof JCoStructure)) {
			throw new JCoRuntimeException(101, "JCO_ERROR_CONVERSION", "Field " + name + " of " + md + " is not a structure");
		}
		return (JCoStructure) v;
	}

	public JCoFieldIterator getFieldIterator() {
		return new Fields(this);
	}

	@Override
	public String toString() {
		return md + " " + java.util.Arrays.asList(row());
	}

	/** A structure, and the base of a parameter list. */
	static class Structure extends RecordImpl implements JCoStructure {
		private final Object[] values;

		Structure(MetaDataImpl md) {
			super(md);
			values = newRow();
		}

		Object[] row() {
			return values;
		}
	}

	static final class ParameterList extends Structure implements JCoParameterList {
		ParameterList(MetaDataImpl md) {
			super(md);
		}

		public JCoParameterFieldIterator getParameterFieldIterator() {
			return new Fields(this);
		}
	}

	static final class Table extends RecordImpl implements JCoTable {
		private final List<Object[]> rows = new ArrayList<Object[]>();
		private int cursor = -1;

		Table(MetaDataImpl md) {
			super(md);
		}

		Object[] row() {
			if (cursor < 0 || cursor >= rows.size()) {
				throw new JCoRuntimeException(101, "JCO_ERROR_ROW_NOT_FOUND", "Table " + md + " has no row " + cursor
						+ " (" + rows.size() + " rows)");
			}
			return rows.get(cursor);
		}

		@Override
		void assign(RecordImpl from) {
			Table other = (Table) from;
			clear();
			for (Object[] r : other.rows) {
				appendRow();
				copyRow(other.md, r);
			}
			cursor = rows.isEmpty() ? -1 : 0;
		}

		public int getNumRows() {
			return rows.size();
		}

		public void setRow(int row) {
			cursor = row;
		}

		public void appendRow() {
			rows.add(newRow());
			cursor = rows.size() - 1;
		}

		public void clear() {
			rows.clear();
			cursor = -1;
		}

		@Override
		public String toString() {
			return md + " (" + rows.size() + " rows)";
		}
	}

	/** Live view of field i: for a table it acts on the current row. */
	static final class Field implements JCoField {
		private final RecordImpl record;
		private final int i;

		Field(RecordImpl record, int i) {
			this.record = record;
			this.i = i;
		}

		public String getName() {
			return record.md.getName(i);
		}

		public boolean isStructure() {
			return record.md.isStructure(i);
		}

		public boolean isTable() {
			return record.md.isTable(i);
		}

		public JCoStructure getStructure() {
			return record.getStructure(getName());
		}

		public JCoTable getTable() {
			return record.getTable(getName());
		}

		public int getType() {
			return record.md.getType(i);
		}

		public Object getValue() {
			return record.row()[i];
		}

		public void setValue(Object value) {
			record.set(i, value);
		}
	}

	static final class Fields implements JCoParameterFieldIterator {
		private final RecordImpl record;
		private int next;

		Fields(RecordImpl record) {
			this.record = record;
		}

		public boolean hasNextField() {
			return next < record.md.getFieldCount();
		}

		public JCoField nextField() {
			if (!hasNextField()) {
				throw new java.util.NoSuchElementException();
			}
			return new Field(record, next++);
		}

		public void reset() {
			next = 0;
		}
	}
}
