/*
 * Holds one IDoc type row as package-visible strings that the search table model and the import
 * wizard read directly.
 */
package emds.epi.impl.adapter.sap.idoc.gui;

public class IdocEntry {
	
	String idocname;
	String description;
	String cimtyp;
	String mestyp;
	String released;
	
	public IdocEntry(String idocname, String description, String cimtyp,
			String mestyp, String released) {
		this.idocname = idocname;
		this.description = description;
		this.cimtyp = cimtyp;
		this.mestyp = mestyp;
		this.released = released;
	}
	
	
}
