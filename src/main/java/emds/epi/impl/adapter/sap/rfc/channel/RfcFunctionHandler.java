/*
 * Serves inbound remote function calls from SAP through JCo by turning each call into a message
 * event for the process engine. The handler is built with the event publisher, QoS level and
 * transaction namespace, and setDataAdapter must supply the adapter that converts between function
 * parameters and messages before the first request arrives, because handleRequest uses it without
 * a check. handleRequest stores the function into a message, fires it as an event, and then either
 * waits for a process response (non-transactional call) or dispatches it asynchronously after a
 * TID check (transactional call). Request and error counts and the last error text are kept per
 * handler, next to the KPI manager callbacks.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFunctionHandler;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.business.TransactionState;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class RfcFunctionHandler implements JCoServerFunctionHandler
{
  private static Logger logger = Logger.getLogger("emds.runtime.error");
  private QName adapterName;
  /**
   * Raises fired events through the assigned publisher and hands process responses back to waiting
   * inbound calls; it is created in the constructor from the adapter name.
   */
  protected ProcessStandardhandler standardHandler;
  private JCoDataAdapter dataAdapter;
  private ChannelQOSLevel qosLevel;

  /**
   * Set from the exception's localized message each time handleRequest fails; otherwise only
   * written through setLastError.
   */
  private String lastError;
  private long requests;
  private long errors;
  /**
   * Namespace in which transactional TIDs are checked and under which fired events are raised.
   */
  private Reference<?> transactionNamespace;
  private final KpiChannelManager kpiManager;

  public RfcFunctionHandler(Reference<?> transactionNamespace, QName adapterName, EventPublisher publisher, boolean isSynchronous, ChannelQOSLevel qosLevel,
      KpiChannelManager kpiManager)
  {
    super();
    this.adapterName = adapterName;
    this.transactionNamespace = transactionNamespace;
    this.qosLevel = qosLevel;
    this.kpiManager = kpiManager;
    this.standardHandler = new ProcessStandardhandler(adapterName.toString(), true);
    this.standardHandler.assignEventPublisher(publisher);

  }

  /**
   * Only delegates to the standard handler; the request and error counts and the JCo server are
   * left untouched.
   */
  public void stopFunctionHandler()
  {
    this.standardHandler.signalStopOfInboundChannels();
  }

  public void setDataAdapter(JCoDataAdapter dataAdapter)
  {
    this.dataAdapter = dataAdapter;
  }

  /**
   * Forwards the response of a process to the waiting inbound call.
   */
  public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject)
  {
    // The context object must be a String (or null); any other type fails the cast with
    // ClassCastException before the standard handler is reached.
    this.standardHandler.signalReceivedData(processSignal, (String) contextObject, data);
  }

  /**
   * Handles the remote function call from JCo BackendRepository
   *
   * @see com.sap.conn.jco.server.JCoServerFunctionHandler#handleRequest(
   * com.sap.conn.jco.server.JCoServerContext, com.sap.conn.jco.JCoFunction)
   */
  public void handleRequest(JCoServerContext serverContext, JCoFunction function) throws AbapException
  {
    // Opened before the try so that the catch block can roll it back and the finally block can
    // close it on every path.
    RuntimeContextHandle contextHandle = RuntimeContext.createContext(false, this.qosLevel.getQos());
    RfcFunctionHandler.logger.log(Level.FINE, "enter");
    // Paired with onInvocationOk on success or with onInvocationErr in the catch block.
    this.kpiManager.onInvocationStart();
    try
    {
      ++this.requests;
      RfcFunctionHandler.logger.log(Level.FINER, "creating orchestra message");
      // Converts the JCo function into a message; the QoS mass-data flag is passed straight
      // through to the data adapter.
      Message requestMessage = this.dataAdapter.store(function, this.qosLevel.isOptimizeForMassdata());
      // The event carries the request under the variable name MSG, the same name read back from a
      // synchronous response.
      final FiredEvent firedEvent = new FiredEvent(this.adapterName, this.qosLevel.getQos(), this.transactionNamespace);
        firedEvent.getEventProperties().setVariable("MSG", requestMessage);
      // we must prevent duplicate sap boundary events and we do this 
      // by TID matching. If a TID was executed once we will not execute it
      // anymore.

      if (!serverContext.isInTransaction())
      {
        // A call outside a JCo transaction has no TID, so it is run synchronously and the calling
        // SAP system waits for the process result.
        RfcFunctionHandler.logger.log(Level.FINER, "synchronous call");
        // non transactional call -> synchronous execution
        SignalContainer response = this.standardHandler.signalSynchronousMessage(contextHandle, firedEvent, 25 * 1000, this.qosLevel);
          // A fresh context replaces the one handed to signalSynchronousMessage, so the commit,
          // rollback and close below act on this new handle.
          contextHandle = RuntimeContext.createContext(false, this.qosLevel.getQos());
        // Any signal type other than SUCESS is an error; the default error from the response data
        // is used when present, otherwise an empty ErrorObject supplies the message.
        if (response.getProcessSignal().getSignalType() != ProcessSignalType.SUCESS)
        {
          ErrorObject error = new ErrorObject();
          if (response.getData() != null)
          {
            ErrorObject errorDetail = response.getData().getDefaultError();
            if (errorDetail != null)
            {
              error = errorDetail;
            }
          }
          // Thrown inside the try, so the catch block turns it into an AbapException like every
          // other failure.
          throw new TechnicalException(error.getErrorMessage(), true);
        }
        // On success the response data must hold a Message under MSG; load writes it back into the
        // function so JCo returns it to the caller.
        Message responseMessage = (Message) response.getData().getVariable("MSG");
        this.dataAdapter.load(function, responseMessage);

      } else
      {
        RfcFunctionHandler.logger.log(Level.FINER, "asynchronous call");
        // Only a TID whose state comes back as CREATED is processed; any other state means the TID
        // was seen before and the call is refused, so a repeated call with the same TID does not
        // fire a second event.
        BusinessTransaction businessTransaction = ServiceRegistry.getServiceInstance("BusinessTransaction", BusinessTransaction.class);
        if (businessTransaction.checkBusinessTransaction(this.transactionNamespace, serverContext.getTID())
            != TransactionState.CREATED)
        {
          throw new TechnicalException(LocalizedStringRepository.get("exception.the_call_with_tid_[{0}]_was_already_executed", serverContext.getTID()), false);
        }
        // The event is dispatched without waiting for a process result, and a fresh context again
        // replaces the one passed in.
        this.standardHandler.signalAsynchronousMessage(contextHandle, firedEvent, this.qosLevel);
          contextHandle = RuntimeContext.createContext(false, this.qosLevel.getQos());
      }
      // Committed only after the synchronous response has been loaded or the asynchronous event
      // has been handed off.
      contextHandle.commit();
      this.kpiManager.onInvocationOk();
    } catch (Exception e)
    {
      // Every exception, including the TechnicalExceptions above, is logged, rolled back, counted
      // and rethrown as an AbapException with the localized message, which JCo reports to the
      // calling ABAP side.
      LogHelper.logError("Exception occured in RfcFunctionHandler", e);
      contextHandle.rollback();
      ++this.errors;
      this.lastError = e.getLocalizedMessage();
      this.kpiManager.onInvocationErr();
      throw new AbapException("Failed to process server call", e.getLocalizedMessage());
    } finally
    {
      // Runs on every path, after either the commit or the rollback.
      contextHandle.close();
    }
  }

  public String getLastError()
  {
    return this.lastError;
  }

  public void setLastError(String lastError)
  {
    this.lastError = lastError;
  }

  /**
   * Counts every call that reached the try block, successful or not, while errors counts those
   * that ended in the catch block; ten calls with two failures give requests 10 and errors 2.
   */
  public long getRequests()
  {
    return this.requests;
  }

  public void setRequests(long requests)
  {
    this.requests = requests;
  }

  public long getErrors()
  {
    return this.errors;
  }

  public void setErrors(long errors)
  {
    this.errors = errors;
  }

}
