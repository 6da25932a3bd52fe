// Stand-in for the host platform: collected results of a validation
package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
	private final List<Entry> results = new ArrayList<Entry>();

	/** detail: further information on the finding (null here) */
	public void addResult(ValidationType type, Reference<?> element, Object detail, String elementName, String message) {
		results.add(new Entry(type, elementName, message));
	}

	/** the results in the order they were added */
	public List<Entry> getResults() {
		return results;
	}

	public boolean hasErrors() {
		for (Entry e : results) {
			if (e.getType() == ValidationType.ERROR) {
				return true;
			}
		}
		return false;
	}

	/** one finding */
	public static class Entry {
		private final ValidationType type;
		private final String elementName;
		private final String message;

		Entry(ValidationType type, String elementName, String message) {
			this.type = type;
			this.elementName = elementName;
			this.message = message;
		}

		public ValidationType getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return type + " " + elementName + ": " + message;
		}
	}
}
