/*
 * Validates an outbound SAP channel: the name and client destination must be set, and in queued
 * mode a queue name as well, with each failed check recorded in the validation result.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class SAPOutboundValidator implements ChannelValidator
{

  public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result)
  {
    SAPOutboundChannel config = (SAPOutboundChannel) element;
    ValidationHelper.checkNullString(element, config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);
    // Unlike the name check, this message is a literal string and is not looked up in
    // LocalizedStringRepository.
    ValidationHelper.checkNullObject(element, config.getSapClientDestination(), "Sap server not specified", result);
    // queued rfc needs a queue name
    if (config.getMode() == SAPOutboundChannel.MODE_QRFC)
    {
      // A channel with mode 2 (MODE_QRFC) and no queue name gets this entry, while mode 1
      // (MODE_TRFC) with no queue name passes.
      ValidationHelper.checkNullString(element, config.getQueueName(), "Qname for rfc-queue not specified", result);
    }
  }

  public boolean needNullReferenceValidation(Channel element)
  {
    return true;
  }

}
