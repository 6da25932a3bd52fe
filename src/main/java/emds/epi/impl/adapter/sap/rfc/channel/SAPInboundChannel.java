/*
 * Holds the design-time configuration of an inbound SAP channel: a reference to the SAP server
 * destination plus the request and response message types. When created in a scenario it gets a
 * default request-response service interface, and copyState carries the three references over to
 * another instance of the same class. getReferenceElements exposes the same references to the
 * scenario after those of the base channel.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.impl.adapter.sap.SapServerDestination;
import emds.util.ServiceInterfaceUtil;

import java.util.List;

public class SAPInboundChannel extends Channel
{
  /**
   * Package-private, so other classes in this package can read and assign these fields directly as
   * well as through the accessors.
   */
  Reference<SapServerDestination> sapServerDestination;
  Reference<MessageType> requestMessage;
  Reference<MessageType> responseMessage;

  @Override
  public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
  {
    super.getReferenceElements(scenario, referenceList);
    // Fields that are still null are added to the list as null entries.
    referenceList.add(this.sapServerDestination);
    referenceList.add(this.requestMessage);
    referenceList.add(this.responseMessage);
  }

  public SAPInboundChannel(String processSenarioID, long ID)
  {
    super(processSenarioID, ID);
  }

  public void onCreation(ProcessScenario scenario) throws EpiBaseException
  {
    // add request response interface
    ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
    // The interface is named DEFAULT_INTERFACE with pattern REQUEST_RESPONSE and a null parameter
    // list, whereas the outbound channel passes an empty list.
    interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", true, null);
  }

  public boolean supportsCopy()
  {
    return true;
  }

  @Override
  public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException
  {
    // The target must be a SAPInboundChannel or the cast throws ClassCastException; afterwards
    // both channels hold the same reference objects.
    SAPInboundChannel targetConfig = (SAPInboundChannel) target;
    super.copyState(scenario, targetConfig);
    targetConfig.sapServerDestination = this.sapServerDestination;
    targetConfig.requestMessage = this.requestMessage;
    targetConfig.responseMessage = this.responseMessage;
  }

  public Reference<SapServerDestination> getSapServerDestination()
  {
    return this.sapServerDestination;
  }

  /**
   * The setters declare EpiBaseException but only assign the field.
   */
  public void setSapServerDestination(Reference<SapServerDestination> sapServerDestination) throws EpiBaseException
  {
    this.sapServerDestination = sapServerDestination;
  }

  public Reference<MessageType> getRequestMessage()
  {
    return this.requestMessage;
  }

  public void setRequestMessage(Reference<MessageType> requestMessage) throws EpiBaseException
  {
    this.requestMessage = requestMessage;
  }

  public Reference<MessageType> getResponseMessage()
  {
    return this.responseMessage;
  }

  public void setResponseMessage(Reference<MessageType> responseMessage) throws EpiBaseException
  {
    this.responseMessage = responseMessage;
  }

}
