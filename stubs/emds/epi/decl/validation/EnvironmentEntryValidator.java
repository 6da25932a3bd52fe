// Stand-in for the host platform: validator of a landscape entry
package emds.epi.decl.validation;

import emds.epi.decl.modell.EnvironmentEntry;

public interface EnvironmentEntryValidator {
	void validateEnvironmentEntry(EnvironmentEntry element, ValidationResult result);
}
