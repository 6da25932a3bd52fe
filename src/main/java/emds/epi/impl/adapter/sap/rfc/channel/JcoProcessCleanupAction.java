package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoException;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.AdapterFramework;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.DecoratedChannelInstance;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessActionHandler;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.sap.JcoSessionReferenceProvider;
import emds.epi.impl.adapter.sap.SapClientDestination;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process action that, once a process instance ends, finishes an explicit BAPI call on the SAP
 * outbound channel and detaches the JCo session held for the process token.
 */
public class JcoProcessCleanupAction implements ProcessActionHandler
{

  /**
   * id for serialisation
   */
  private static final long serialVersionUID = 1L;

  /**
   * The logging facility for this package
   */
  protected static Logger logger = Logger.getLogger("emds.runtime.sap");

  private TokenReference tokenReference;
  private Reference<Channel> sapChannelReference;
  private Reference<SapClientDestination> sapClient;

  public JcoProcessCleanupAction(TokenReference tokenReference, Reference<Channel> sapChannelReference, Reference<SapClientDestination> sapClient)
  {
    this.tokenReference = tokenReference;
    this.sapChannelReference = sapChannelReference;
    this.sapClient = sapClient;
  }

  @Override
  public void onProcessActionOccured(ProcessInstance processInstance, ProcessAction action, VariableContainer messageResponse, ProcessSignal signalType, boolean isDeploymentOP)
      throws EpiBaseException
  {
    // Right now we can only reliably destroy transaction data if the process
    // instance runs to its end, because if 
    // it does not we have no information where to go next
    if (action != ProcessAction.PROCESS_END)
    {
      return;
    }
    // No session attached to process, but SAP channel processes can be
    // revived and resumed with explicit sap server sessions. This clean
    // up is still necessary, because if the process has ended we cannot
    // revive it!
    if (!JcoSessionReferenceProvider.isSessionActive(processInstance, this.tokenReference, this.sapClient))
    {
      return;
    }

    AdapterFramework adapterFramework = ServiceRegistry.getServiceInstance("CommunicationEngine",
        AdapterFramework.class);

    ChannelInstance originalChannel = null;
    ChannelInstance sapChannel = null;
    try
    {
      // Both variables start as the exclusive reference; originalChannel keeps the outer instance
      // so the finally block releases exactly what was acquired, even after unwrapping.
      originalChannel = sapChannel = adapterFramework.getExclusiveReference(this.sapChannelReference);
      if (originalChannel == null)
      {
        // it is not even an active resource... we assume we are clean
        return;
      }
      // A decorated channel wraps the real instance; unwrap it before the type check or an SAP
      // outbound channel behind a decorator would be rejected.
      if (sapChannel instanceof DecoratedChannelInstance)
      {
        sapChannel = ((DecoratedChannelInstance) sapChannel).getInnerChannelInsatnce();
      }
      if ((sapChannel instanceof SapOutboundInstance) == false)
      {
        JcoProcessCleanupAction.logger.log(Level.INFO, "Failed to complete sap invocation. The registerd channel is not of typ sap outbound");
        return;
      }

      SapOutboundInstance sapOutboundChannel = (SapOutboundInstance) sapChannel;
      // The BAPI call is finished before the session is detached, so the session must still be
      // attached while the signal type decides how the call ends.
      sapOutboundChannel.finishExplicitBapiCall(this.tokenReference, signalType);
      // no more waiting process, we can safely destroy all sessions...
      JcoSessionReferenceProvider.detachFromProcessInstance(processInstance, this.tokenReference, this.sapClient);
    } catch (JCoException e)
    {
      // JCo failures are rethrown as a technical exception; the channel is still released by the
      // finally block.
      throw new TechnicalException("Failed to cleanup jco state", e, true);
    } finally
    {
      // Release only when a channel was actually obtained; a null reference was never acquired and
      // must not be released.
      if (originalChannel != null)
      {
        adapterFramework.releaseChannel(this.sapChannelReference, originalChannel);
      }
    }

  }

  /**
   * Returning false keeps this handler from running during domain undeployment or redeployment.
   */
  @Override
  public boolean isRelevantOnUnOrReDeployment()
  {
    // this processAction has nothing to do whatsoever with the
    // persistence of process data. There for it should not be invoked on any 
    // kind of domain un or redeployment
    return false;
  }

}
