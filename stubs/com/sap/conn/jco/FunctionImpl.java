// Stand-in for the SAP Java Connector API: function template and function with its parameter lists
package com.sap.conn.jco;

import java.util.List;

import sapsystem.FieldDef;
import sapsystem.FunctionDef;

final class FunctionImpl implements JCoFunction {

	static final class Template implements JCoFunctionTemplate {
		final FunctionDef def;
		final MetaDataImpl imports;
		final MetaDataImpl exports;
		final MetaDataImpl changing;
		final MetaDataImpl tables;

		Template(FunctionDef def) {
			this.def = def;
			imports = list(def.getImports());
			exports = list(def.getExports());
			changing = list(def.getChanging());
			tables = list(def.getTables());
		}

		private static MetaDataImpl list(List<FieldDef> params) {
			return params.isEmpty() ? null : new MetaDataImpl("", params);
		}

		public String getName() {
			return def.getName();
		}

		public JCoListMetaData getImportParameterList() {
			return imports;
		}

		public JCoListMetaData getExportParameterList() {
			return exports;
		}

		public JCoListMetaData getChangingParameterList() {
			return changing;
		}

		public JCoListMetaData getTableParameterList() {
			return tables;
		}
	}

	private final Template template;
	private final RecordImpl.ParameterList imports;
	private final RecordImpl.ParameterList exports;
	private final RecordImpl.ParameterList changing;
	private final RecordImpl.ParameterList tables;

	FunctionImpl(Template template) {
		this.template = template;
		imports = list(template.imports);
		exports = list(template.exports);
		changing = list(template.changing);
		tables = list(template.tables);
	}

	private static RecordImpl.ParameterList list(MetaDataImpl md) {
		return md == null ? null : new RecordImpl.ParameterList(md);
	}

	public String getName() {
		return template.getName();
	}

	public JCoParameterList getImportParameterList() {
		return imports;
	}

	public JCoParameterList getExportParameterList() {
		return exports;
	}

	public JCoParameterList getChangingParameterList() {
		return changing;
	}

	public JCoParameterList getTableParameterList() {
		return tables;
	}

	public void execute(JCoDestination destination) throws JCoException {
		((DestinationImpl) destination).execute(this, null, null);
	}

	public void execute(JCoDestination destination, String tid) throws JCoException {
		((DestinationImpl) destination).execute(this, tid, null);
	}

	public void execute(JCoDestination destination, String tid, String queueName) throws JCoException {
		((DestinationImpl) destination).execute(this, tid, queueName);
	}

	/** What is sent to SAP: a copy with this call's import, changing and table values and initial exports. */
	FunctionImpl request() {
		FunctionImpl sent = new FunctionImpl(template);
		copy(imports, sent.imports);
		copy(changing, sent.changing);
		copy(tables, sent.tables);
		return sent;
	}

	/** Takes what SAP sends back: export, changing and table values. */
	void takeResult(FunctionImpl answer) {
		copy(answer.exports, exports);
		copy(answer.changing, changing);
		copy(answer.tables, tables);
	}

	private static void copy(RecordImpl from, RecordImpl to) {
		if (from != null && to != null) {
			to.assign(from);
		}
	}

	@Override
	public String toString() {
		return "function " + getName();
	}
}
