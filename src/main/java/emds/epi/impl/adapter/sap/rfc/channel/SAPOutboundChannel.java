/*
 * Holds the design-time configuration of an outbound SAP channel: a client destination, request
 * and response message types, a call mode, a queue name and a flag for returning BAPI errors as a
 * response. On creation it receives a default request-response interface with an empty parameter
 * list. copyState transfers all six fields to another outbound channel, while getReferenceElements
 * lists only the three references after the base channel's, since mode, queue name and flag are
 * plain values.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.impl.adapter.sap.SapClientDestination;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

public class SAPOutboundChannel extends Channel
{

  /**
   * Holds a SapClientDestination reference and is read and written through getSapClientDestination
   * and setSapClientDestination.
   */
  Reference<SapClientDestination> sapServerDestination;
  Reference<MessageType> requestMessage;
  Reference<MessageType> responseMessage;
  /**
   * One of the MODE_ constants; an unset field is 0, which equals MODE_SRFC, so a new channel
   * starts in that mode.
   */
  int mode;
  /**
   * Checked by the validator only when mode is MODE_QRFC (2).
   */
  String queueName;
  boolean returnBapiErrorAsResponse;

  @Override
  public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
  {
    super.getReferenceElements(scenario, referenceList);

    referenceList.add(this.sapServerDestination);

    referenceList.add(this.requestMessage);

    referenceList.add(this.responseMessage);

  }

  public SAPOutboundChannel(String processSenarioID, long ID)
  {
    super(processSenarioID, ID);
  }

  public void onCreation(ProcessScenario scenario) throws EpiBaseException
  {
    // add request response interface
    ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
    // An empty list rather than null is passed as the interface parameters.
    List<Parameter> parameters = new ArrayList<Parameter>();

    interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", true, parameters);
  }

  public boolean supportsCopy()
  {
    return true;
  }

  @Override
  public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException
  {
    // The target must be a SAPOutboundChannel; the references end up shared with the target, while
    // mode, queue name and flag are copied as values.
    SAPOutboundChannel targetConfig = (SAPOutboundChannel) target;
    super.copyState(scenario, targetConfig);
    targetConfig.sapServerDestination = this.sapServerDestination;
    targetConfig.requestMessage = this.requestMessage;
    targetConfig.responseMessage = this.responseMessage;
    targetConfig.mode = this.mode;
    targetConfig.queueName = this.queueName;
    targetConfig.returnBapiErrorAsResponse = this.returnBapiErrorAsResponse;

  }

  public Reference<SapClientDestination> getSapClientDestination()
  {
    return this.sapServerDestination;
  }

  public void setSapClientDestination(Reference<SapClientDestination> sapClientDestination) throws EpiBaseException
  {
    this.sapServerDestination = sapClientDestination;
  }

  /**
   * Plain int codes from 0 to 4; setMode stores any int without checking it against this range.
   */
  public static final int MODE_SRFC = 0;
  public static final int MODE_TRFC = 1;
  public static final int MODE_QRFC = 2;
  public static final int MODE_BAPI = 3;
  public static final int MODE_BAPI_USER_TA = 4;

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

  public int getMode()
  {
    return this.mode;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  public String getQueueName()
  {
    return this.queueName;
  }

  public void setQueueName(String queueName)
  {
    this.queueName = queueName;
  }

  public boolean isReturnBapiErrorAsResponse()
  {
    return this.returnBapiErrorAsResponse;
  }

  public void setReturnBapiErrorAsResponse(boolean returnBapiErrorAsResponse)
  {
    this.returnBapiErrorAsResponse = returnBapiErrorAsResponse;
  }

}
