/*
 * Gives JCo a session reference for each calling thread and tells JCo whether a session identifier
 * is still alive. A reference injected into the thread-local slot wins. Otherwise a per-thread
 * reference is created on demand and kept in a static map keyed by its identifier. The identifier
 * prefix decides how liveness is checked: "Thread-" identifiers (local ones too, because
 * LOCAL_SESSION begins with THREADED_SESSION) are checked against the map and the owner thread.
 * "ProcessToken-" identifiers are checked against a list of strings held in an internal variable
 * of the process root token, which attachSessionToProcess fills and detachFromProcessInstance
 * empties. Inject and release calls must happen on the thread that makes the JCo calls, because
 * both the slot and the identifiers depend on the current thread.
 */
package emds.epi.impl.adapter.sap;

import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionException;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.ProcessAction;
import emds.epi.decl.server.processengine.ProcessEngine;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.impl.adapter.sap.rfc.channel.JcoProcessCleanupAction;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/** <p>
* The JcoSessionReferenceProvider determines the JCo session to use for calls, based on the
* current thread.</p>
* <p>The following kinds of sessions are provided:
* <ul>
* <li> user defined sessions, bound to a process token and a SAP client. They are injected for the
* current thread and registered in an internal variable of the root token of the process.</li>
* <li> local sessions, injected for the current thread.</li>
* <li> thread based sessions, created on demand for the current thread.</li>
* </ul>
* </p>
* @see JcoSessionReferenceImpl
* @see JcoProcessCleanupAction
*/

public class JcoSessionReferenceProvider
    implements SessionReferenceProvider
{

    /**
     * Shared logger, used here when the process-based liveness lookup fails.
     */
    protected static Logger logger = Logger.getLogger("emds.runtime.sap");

    /**
     * Prefix of per-thread identifiers, e.g. "Thread-42" for thread id 42; isSessionAlive routes
     * on it.
     */
    static final String THREADED_SESSION = "Thread-";
    /**
     * Prefix of process-bound identifiers; isProcessBasedSessionAlive strips exactly this many
     * characters to recover the process id.
     */
    static final String PROCESS_SESSION = "ProcessToken-";
    /**
     * Expands to "Thread-Local-", so local sessions start with THREADED_SESSION and take the
     * threaded liveness path.
     */
    static final String LOCAL_SESSION = THREADED_SESSION + "Local-";

    /**
     * Separates the process part from the token/client part; splitting on it must give exactly two
     * parts for a process session to count as alive.
     */
    static final String SESSION_SEPERATOR = "|";
    static final int SESSION_STATE_ACTIVE = 0;
    static final int SESSION_DETACHED = -1;
    static final int SESSION_DETACHED_PENDING = -2;
    /**
     * Name of the root-token internal variable holding the list of token/client identifiers that
     * are currently attached.
     */
    static final String RFC_SESSION_VARIABLE = "RFC.SESSION.VARIABLE";

    /**
     * Per-thread injected session; when null, getCurrentSessionReference falls back to the
     * map-held threaded session.
     */
    private static ThreadLocal<JcoSessionReferenceImpl> currentJCOSession = new ThreadLocal<JcoSessionReferenceImpl>();
    /**
     * Shared across threads and keyed by identifier; isThreadedSessionStillActive only knows about
     * sessions present here.
     */
    private static ConcurrentHashMap<String, JcoSessionReferenceImpl> threadedSession = new ConcurrentHashMap<String, JcoSessionReferenceImpl>();

    // -----------------------------------------------------------------------

    public static void detachUserDefinedSessionReference()
    {
        // Clears only this thread's slot, so later calls on this thread get the threaded session
        // instead; nothing is written to the process.
        currentJCOSession.set(null);
    }

    // -----------------------------------------------------------------------

    public static void injectLocalSession()
    {
        // With thread id 42 this gives "Thread-Local-42", so releaseLocalSession finds the same
        // key only when it runs on the same thread.
        String sessionIdentifier = makeLocalIdentifier();
        JcoSessionReferenceImpl jcoSession = new JcoSessionReferenceImpl(sessionIdentifier, true);
        // Registered in the map so isThreadedSessionStillActive can find it by identifier;
        // otherwise JCo would see it as dead.
        threadedSession.put(sessionIdentifier, jcoSession);
        // Overrides any user-defined session injected earlier on this thread.
        currentJCOSession.set(jcoSession);
    }

    // ****************************************************************************************

    public static void releaseLocalSession()
    {
        // Rebuilds the key from the current thread id, so the release must run on the thread that
        // injected the session.
        String sessionIdentifier = makeLocalIdentifier();
        threadedSession.remove(sessionIdentifier);
        currentJCOSession.set(null);
    }

    // -----------------------------------------------------------------------

    public static void injectUserDefinedSessionReference(
        TokenReference processTokenReference,
        Reference<SapClientDestination> sapClient)
    {
        // A process id "P7", token id "T3" and a client named "{ns}C1" give
        // "ProcessToken-P7|T3_{ns}C1".
        String sessionIdentifier = makeGlobalSessionIdentifier(processTokenReference, sapClient);
        // Not put into the map; JCo judges it alive only through the root-token list, so
        // attachSessionToProcess must have recorded the same token and client.
        JcoSessionReferenceImpl jcoSession = new JcoSessionReferenceImpl(sessionIdentifier, false);
        currentJCOSession.set(jcoSession);
    }

    // **************************************************************************************

    public static String makeLocalIdentifier()
    {
        // Differs from the plain threaded key only by the "Local-" part, so one thread can hold
        // both keys in the map at the same time.
        return LOCAL_SESSION + Thread.currentThread().getId();
    }

    // **************************************************************************************

    public static String makeGlobalSessionIdentifier(
        TokenReference processTokenReference,
        Reference<SapClientDestination> sapClient)
    {
        // The process part is what isProcessBasedSessionAlive converts back to a process
        // reference; the part after the separator is the entry stored in the root-token list.
        return (PROCESS_SESSION + processTokenReference.getProcessReference().getProcessIdentifier() +
            SESSION_SEPERATOR + makeLocalSessionIdentifier(processTokenReference, sapClient));

    }

    // **************************************************************************************

    private static String makeLocalSessionIdentifier(
        TokenReference tokenReference,
        Reference<SapClientDestination> sapClient)
    {
        // The token id and the client's qualified name joined by "_", e.g. "T3_{ns}C1"; attach,
        // detach and the lookups all build it here, so they match.
        return tokenReference.getTokenIdentifier() + "_" + sapClient.getQualifiedName().toString();

    }

    // -----------------------------------------------------------------------

    public static void attachSessionToProcess(
        final Reference<Channel> channelReference,
        final Reference<SapClientDestination> sapClient,
        final TokenReference tokenReference)
        throws EpiBaseException
    {
        // Works under exclusive access to the process instance and saves it at the end, so the
        // list change and the cleanup registration are stored together.
        RuntimeContext.executeWithStandardException(
            new ContextExec()
            {

                public void executeMethod()
                    throws Exception
                {

                    // get the process
                    ProcessEngine processEngine = ServiceRegistry
                        .getServiceInstance("ProcessEngine", ProcessEngine.class);
                    // The list lives on the root token, so every token of the process shares one
                    // list.
                    ProcessInstance processInstance = processEngine
                        .getExclusiveAccessToProcessInstance(tokenReference.getProcessReference());

                    // fetch the root token
                    ProcessToken processToken = processInstance.getRootToken();

                    // Creates the list on the first attach; later attaches append to it.
                    if (!processToken.hasInternalVariable(RFC_SESSION_VARIABLE))
                    {
                        processToken.setInternalVariable(RFC_SESSION_VARIABLE, new ArrayList<String>());
                    }
                    List<String> sessionList = (List<String>) processToken.getInternalVariable(RFC_SESSION_VARIABLE);
                    // Appends without a duplicate check; List.remove in detach removes only one
                    // occurrence per call.
                    sessionList.add(makeLocalSessionIdentifier(tokenReference, sapClient));

                    // register cleanup action
                    processInstance.registerProcessAction(
                        ProcessAction.PROCESS_END,
                        new JcoProcessCleanupAction(tokenReference, channelReference, sapClient));

                    // save the instance
                    processInstance.save(false);
                }
            });
    }

    // **************************************************************************************

    public static boolean isSessionActive(
        ProcessInstance processInstance,
        String localSessionId)
        throws EpiBaseException
    {
        // get root token
        ProcessToken rootToken = processInstance.getRootToken();

        // A process without a root token has no attached sessions.
        if (rootToken == null)
            return false;

        // get session variable
        Object value = rootToken.getInternalVariable(RFC_SESSION_VARIABLE);
        // A missing variable (null) also fails this test, so the result is false rather than an
        // exception.
        if (!(value instanceof List))
        {
            return false;
        }

        List<String> sessionList = (List<String>) value;
        // Exact string match against the stored token/client identifier.
        return sessionList.contains(localSessionId);
    }

    // **************************************************************************************

    public static boolean isSessionActive(
        ProcessInstance processInstance,
        TokenReference tokenReference,
        Reference<SapClientDestination> sapClient)
        throws EpiBaseException
    {
        // Builds the same "token_client" string that attachSessionToProcess stored.
        return isSessionActive(processInstance, makeLocalSessionIdentifier(tokenReference, sapClient));
    }

    // **************************************************************************************

    public static boolean isSessionActive(
        TokenReference processTokenReference,
        Reference<SapClientDestination> sapClient)
        throws EpiBaseException
    {

        // A null token reference means no process-bound session, so no context is opened.
        if (processTokenReference == null)
        {
            return false;
        }

        // Start execution context
        RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);

        // Looked up after the context is created, so the finally block closes the context even if
        // this lookup fails.
        ProcessEngine processEngine = ServiceRegistry
            .getServiceInstance("ProcessEngine", ProcessEngine.class);

        // Commits even though the check only reads. On EpiBaseException it rolls back and
        // rethrows. The context is closed on every path.
        try
        {
            // fetch the process
            ProcessInstance processInstance = processEngine.getExclusiveAccessToProcessInstance(processTokenReference
                .getProcessReference());

            boolean result = isSessionActive(processInstance, processTokenReference, sapClient);

            // commit the change
            contextHandle.commit();

            return result;
        }
        catch (EpiBaseException e)
        {
            contextHandle.rollback();
            throw e;
        }
        finally
        {
            contextHandle.close();
        }

    }

    // -----------------------------------------------------------------------


    public static void detachSessionFromProcess(
        final TokenReference processTokenReference,
        final Reference<SapClientDestination> sapClient)
        throws EpiBaseException
    {
        // Runs in the same kind of context as attachSessionToProcess and takes exclusive access
        // before changing the list.
        RuntimeContext.executeWithStandardException(
            new ContextExec()
            {
                public void executeMethod()
                    throws Exception
                {
                    // get the process
                    ProcessEngine processEngine = ServiceRegistry
                        .getServiceInstance("ProcessEngine", ProcessEngine.class);

                    ProcessInstance processInstance = processEngine.getExclusiveAccessToProcessInstance(processTokenReference
                        .getProcessReference());

                    // A process that cannot be found has nothing to detach, and it is not saved.
                    if (processInstance == null)
                    {
                        return;
                    }

                    // Removes the token/client entry; the instance is saved only afterwards.
                    detachFromProcessInstance(processInstance, processTokenReference, sapClient);

                    // save instance
                    processInstance.save(false);
                }
            });
    }

    // **************************************************************************************

    public static void detachFromProcessInstance(
        ProcessInstance processInstance,
        TokenReference tokenReference,
        Reference<SapClientDestination> sapClient)
    {
        // get root token
        ProcessToken processToken = processInstance.getRootToken();
        // No root token or no list means there is nothing to remove, and the call returns quietly.
        if (processToken == null)
            return;

        // get the variable
        Object value = processToken.getInternalVariable(RFC_SESSION_VARIABLE);
        if (!(value instanceof List))
        {
            return;
        }

        // remove the session
        List<String> sessionList = (List<String>) value;
        // Removes the first matching entry; a session that was never attached leaves the list
        // unchanged.
        sessionList.remove(makeLocalSessionIdentifier(tokenReference, sapClient));
    }

    // **************************************************************************************

    // gets or creates the session bound to the current thread
    private static JCoSessionReference getOrCreateThreadedSession()
    {
        // sessionid based on current threadid
        String threadedIdentifier = THREADED_SESSION + Thread.currentThread().getId();

        // Check-then-put followed by get: the first call on a thread creates and stores the
        // session, and later calls return the stored one.
        if (!threadedSession.containsKey(threadedIdentifier))
        {
            threadedSession.put(threadedIdentifier, new JcoSessionReferenceImpl(threadedIdentifier, true));
        }

        return threadedSession.get(threadedIdentifier);

    }

    // **************************************************************************************

    /**
     * Returns the session reference injected for the current thread,
     * otherwise the session reference bound to the current thread.
     * @return the current JCoSessionReference
     */

    public JCoSessionReference getCurrentSessionReference(String sessionIdentifier)
    {
        // injected session first
        JCoSessionReference result = null;

        // An injected session, whether user-defined or local, takes precedence; the
        // sessionIdentifier argument does not affect the result.
        if (currentJCOSession.get() != null)
            result = currentJCOSession.get();
        else
        {
            // get or create the threaded session
            result = getOrCreateThreadedSession();
        }

        return result;
    }


    /**
     * Removes only the map entry; this thread's injected slot is left unchanged.
     */
    public static void detachThreadedSession(String sessionIdentifier)
    {
        threadedSession.remove(sessionIdentifier);
    }

    // **************************************************************************************

    private boolean isThreadedSessionStillActive(String sessionIdentifier)
    {

        // get an initialized session reference
        JcoSessionReferenceImpl jcoSession = threadedSession.get(sessionIdentifier);
        // An identifier that is not in the map, such as a released local session, is reported
        // dead.
        if (jcoSession == null)
        {
            return false;
        }

        // test if owner thread is alive
        if (!jcoSession.isOwnerThreadAlive())
        {
            // owner thread has ended
            jcoSession.contextFinished();
            // The session is told its context finished and reported dead, but it stays in the map
            // until it is removed explicitly.
            return false;
        }

        return true;
    }

    // **************************************************************************************

    private boolean isProcessBasedSessionAlive(String sessionIdentifier)
    {

        // Example: "ProcessToken-P7|T3_{ns}C1" splits into "ProcessToken-P7" and "T3_{ns}C1", and
        // the first part becomes the external id "P7".
        ProcessEngine processEngine = ServiceRegistry
            .getServiceInstance("ProcessEngine", ProcessEngine.class);

        // split sessionidentifier in parts
        String[] identifierParts = sessionIdentifier.split(Pattern.quote(SESSION_SEPERATOR));
        // Any extra separator in the process id or client name gives more than two parts, and the
        // session then counts as dead.
        if (identifierParts.length != 2)
        {
            return false;
        }

        RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
        try
        {
            // get process reference
            ProcessReference processReference = processEngine.createProcessReferenceFromExtID(identifierParts[0].substring(
                PROCESS_SESSION.length()));
            // An unknown external id returns false before commit; the finally block still closes
            // the context.
            if (processReference == null)
            {
                return false;
            }

            // get the process instance
            ProcessInstance processInstance = processEngine.getExclusiveAccessToProcessInstance(processReference);

            // Checks the second part against the root-token list of that process.
            boolean result = isSessionActive(processInstance, identifierParts[1]);

            // cleanup
            contextHandle.commit();

            // Any exception, checked or runtime, is logged and answered with false, so JCo sees a
            // lookup failure as a dead session.
            return result;
        }
        catch (Exception e)
        {
            contextHandle.rollback();
            logger.log(Level.SEVERE, "Failed to obtain sessionstate", e);
            return false;
        }
        finally
        {
            contextHandle.close();
        }

    }

    // **************************************************************************************

    public boolean isSessionAlive(String sessionIdentifier)
    {
        // Checked first, so local sessions ("Thread-Local-…") are also routed to the threaded
        // check.
        if (sessionIdentifier.startsWith(THREADED_SESSION))
        {
            return isThreadedSessionStillActive(sessionIdentifier);
        }

        if (sessionIdentifier.startsWith(PROCESS_SESSION))
        {
            // Identifiers with neither prefix fall through and are reported dead.
            return isProcessBasedSessionAlive(sessionIdentifier);
        }

        // assume dead
        return false;
    }

    // **************************************************************************************

    /**
     * Jco server has continued a call for this session id.
     */
    public void jcoServerSessionContinued(String sessionIdentifier) throws SessionException
    {
        // No per-session bookkeeping is done for server-side continuation, finishing or
        // passivation.
        return;
    }

    // **************************************************************************************

    /**
     * Jco server session has ended
     */
    public void jcoServerSessionFinished(String sessionIdentifier)
    {
        return;
    }

    // **************************************************************************************

    /**
     *  Jco server session has been passivated
     */
    public void jcoServerSessionPassivated(String sessionIdentifier) throws SessionException
    {
        return;
    }

    // **************************************************************************************

    /**
     * JCo server will start a new call.
     * @return the JCoSessionReference of the current Thread
     */
    public JCoSessionReference jcoServerSessionStarted() throws SessionException
    {
        // Unlike getCurrentSessionReference, this ignores any injected session and always returns
        // the thread's map-held session.
        return getOrCreateThreadedSession();
    }

    // **************************************************************************************
    /*
     * @see com.sap.conn.jco.ext.SessionReferenceProvider#onContextFinishCalled(java.lang.String)
     */
    public void onContextFinishCalled(String contextIdentifier)
    {
    }


    // **************************************************************************************
    /*
    * @see com.sap.conn.jco.ext.SessionReferenceProvider#onContextStartCalled(java.lang.String)
    */
    public void onContextStartCalled(String contextIdentifier)
    {
    }


    // **************************************************************************************
}
