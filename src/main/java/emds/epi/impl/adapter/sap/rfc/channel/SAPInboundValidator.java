/*
 * Checks an inbound SAP channel for a name and a server destination, recording each missing value
 * in the validation result with a localized message.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class SAPInboundValidator implements ChannelValidator
{

  public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result)
  {
    // The element must be a SAPInboundChannel, otherwise the cast throws ClassCastException.
    SAPInboundChannel config = (SAPInboundChannel) element;
    ValidationHelper.checkNullString(element, config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
    ValidationHelper.checkNullObject(element, config.getSapServerDestination(), LocalizedStringRepository.get("exception.sap_destination_not_specified"), result);
  }

  public boolean needNullReferenceValidation(Channel element)
  {
    return true;
  }

}
