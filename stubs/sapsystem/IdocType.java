// Stand-in SAP system: an IDoc type with its segment and field rows (as IDOCTYPE_READ_COMPLETE gives them)
package sapsystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class IdocType {

	final String name;
	final String extension;
	final String release;
	final String text;
	final List<String> messageTypes;
	// rows of PT_SEGMENTS and PT_FIELDS by field name
	final List<Map<String, Object>> segments = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();

	IdocType(String name, String extension, String release, String text, List<String> messageTypes) {
		this.name = name;
		this.extension = extension;
		this.release = release;
		this.text = text;
		this.messageTypes = messageTypes;
	}
}
