// Stand-in for the host platform: helpers for validators
package emds.epi.impl.validation;

import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;

public class ValidationHelper {

	/** adds an ERROR when value is null or empty */
	public static void checkNullString(ScenarioElement element, String value, String message, ValidationResult result) {
		if (value == null || value.length() == 0) {
			addError(element, message, result);
		}
	}

	/** adds an ERROR when value is null */
	public static void checkNullObject(ScenarioElement element, Object value, String message, ValidationResult result) {
		if (value == null) {
			addError(element, message, result);
		}
	}

	private static void addError(ScenarioElement element, String message, ValidationResult result) {
		result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(), message);
	}
}
