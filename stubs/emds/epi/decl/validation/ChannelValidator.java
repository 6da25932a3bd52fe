// Stand-in for the host platform: validator of a channel configuration
package emds.epi.decl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;

public interface ChannelValidator {
	void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result);

	/** true if the host shall also report unset references of the channel */
	boolean needNullReferenceValidation(Channel element);
}
