// Stand-in SAP system: definition of a function module in the repository
package sapsystem;

import java.util.Collections;
import java.util.List;

public final class FunctionDef {

	private final String name;
	private final String group;
	private final String text;
	private final List<FieldDef> imports;
	private final List<FieldDef> exports;
	private final List<FieldDef> changing;
	private final List<FieldDef> tables;

	FunctionDef(String name, String group, String text, List<FieldDef> imports, List<FieldDef> exports,
			List<FieldDef> changing, List<FieldDef> tables) {
		this.name = name;
		this.group = group;
		this.text = text;
		this.imports = Collections.unmodifiableList(imports);
		this.exports = Collections.unmodifiableList(exports);
		this.changing = Collections.unmodifiableList(changing);
		this.tables = Collections.unmodifiableList(tables);
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public String getText() {
		return text;
	}

	/** The parameter lists are empty when the function has no such parameters. */
	public List<FieldDef> getImports() {
		return imports;
	}

	public List<FieldDef> getExports() {
		return exports;
	}

	public List<FieldDef> getChanging() {
		return changing;
	}

	public List<FieldDef> getTables() {
		return tables;
	}
}
