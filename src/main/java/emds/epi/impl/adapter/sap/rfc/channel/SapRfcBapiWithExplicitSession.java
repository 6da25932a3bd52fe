/*
 * Runs a BAPI inside a stateful JCo context that spans several calls made for one process token,
 * and closes that context when the process ends. bapi_call_with_explicit_context_management
 * attaches a session to the token on its first call and begins the JCo context there. It runs the
 * function and stores the result. A BAPI_TRANSACTION_COMMIT or BAPI_TRANSACTION_ROLLBACK call ends
 * the context and detaches the session. finishSessionOnProcessEnd performs the final commit or
 * rollback for a process that is still open. Both methods inject the token's session reference
 * through JcoSessionReferenceProvider before any JCo work and detach it in a finally block.
 */
package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRepository;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.impl.adapter.sap.JcoSessionReferenceProvider;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class SapRfcBapiWithExplicitSession extends SapRfcBapiBase {

	public SapRfcBapiWithExplicitSession(JCoDataAdapter dataAdapter, SAPOutboundChannel configuration){
		super(dataAdapter, configuration);
	}

	/**
	 * Closes the session at process end: commits on SUCCESS, rolls back on any other signal, then
	 * ends the JCo context and clears the injected session reference, also when that call fails.
	 */
	public void finishSessionOnProcessEnd(TokenReference tokenReference, ProcessSignal processSignal,
			JCoRepository repository,	JCoDestination destination) throws JCoException {
		// Injected before the commit or rollback BAPI so that the call runs in the same JCo
		// session as the earlier BAPIs of this token.
		JcoSessionReferenceProvider.injectUserDefinedSessionReference(tokenReference, configuration.getSapClientDestination());

		try {
			if (processSignal == ProcessSignal.SUCCESS) {
				bapiTransactionCommit(repository, destination, false);
			} else {
				bapiTransactionRollback(repository, destination);
			}
		} finally {
			JCoContext.end(destination);
			JcoSessionReferenceProvider.detachUserDefinedSessionReference();
		}
	}

	/**
	 * The match ignores case, so "bapi_transaction_commit" also counts; only these two names make
	 * the calling method end the context.
	 */
	private boolean isBapiCommitOrRollback(String functionName){
		return functionName.equalsIgnoreCase("BAPI_TRANSACTION_COMMIT") || functionName.equalsIgnoreCase("BAPI_TRANSACTION_ROLLBACK");
	}

	/**
	 * Returns a map holding the stored function result under "MSG". A failed BAPI is either
	 * returned like a success or thrown as TechnicalContextException, depending on
	 * isReturnBapiErrorAsResponse.
	 */
	public Map<String, Object> bapi_call_with_explicit_context_management(TokenReference tokenReference, Map<String, Object> requestProps,
			JCoDestination destination, JCoRepository repository, JCoFunction function,
			boolean optimizeForMassdata, QualityOfService activeQOS) throws EpiBaseException, JCoException {
		
		
		Map<String, Object> resultProps	 = new HashMap<String, Object>();
		boolean lastBAPIWasSuccess = false;
		boolean mustStartContext = false;
		boolean mustEndContext = false;

		logger.log(Level.FINE, "executing RFC as BAPI");
		// The first BAPI for this token and client destination has no session yet, so one is
		// attached here and the JCo context is begun below; later calls reuse it.
		if (!JcoSessionReferenceProvider.isSessionActive(tokenReference, configuration.getSapClientDestination())) {
			JcoSessionReferenceProvider.attachSessionToProcess(configuration.getReference(), 
					configuration.getSapClientDestination(), tokenReference);
			mustStartContext = true;
		}

		// The session reference has to be in place before JCoContext.begin and execute. The
		// finally block detaches it again on every path out of the try.
		JcoSessionReferenceProvider.injectUserDefinedSessionReference(tokenReference, configuration.getSapClientDestination());

		// A commit or rollback closes the unit of work, so the context and the process session are
		// released in the finally block after it runs.
		if (isBapiCommitOrRollback(function.getName())) {
			mustEndContext = true;
		}

		// errorMessage is a shared field that prepareErrorMessageForBAPI fills, so it is cleared
		// here to keep a message from an earlier call from reaching this call's exception.
		errorMessage = null;
		try{
			if (mustStartContext){
				JCoContext.begin(destination);
			}
			// now execute the bapi
			logger.log(Level.INFO, "starting execution of BAPI");
			function.execute(destination);
			logger.log(Level.INFO, "BAPI returned from sap");
			lastBAPIWasSuccess = isBapiSuccess(function);
			// The exception is thrown only when the BAPI reports failure and the configuration
			// does not ask for errors as responses; with that flag set, a failed BAPI is stored
			// and returned like a successful one.
			if ((!lastBAPIWasSuccess)&&(!configuration.isReturnBapiErrorAsResponse())){
				prepareErrorMessageForBAPI(function, optimizeForMassdata, activeQOS);
				throw new TechnicalContextException(LocalizedStringRepository.get("exception.execution_of_bapi_failed._rollback_executed."), true, errorMessage);
			} else {
				logger.log(Level.INFO, "BAPI was successfull. Tying to commit BAPI");
				resultProps.put("MSG", dataAdapter.store(function, optimizeForMassdata));
			}
		}
		catch(JCoException e) {
			prepareErrorMessageForBAPI(function, optimizeForMassdata, activeQOS);
			// After a JCoException the context is kept open even for commit or rollback, so the
			// session stays attached and finishSessionOnProcessEnd can still roll it back.
			mustEndContext = false;
			logger.log(Level.SEVERE, LocalizedStringRepository.get("exception.exception_occurred_in_rfcoutboundchannel"), e);
			String message = "Execution of BAPI failed. ";
			// A message extracted from the function gives the caller a TechnicalContextException
			// carrying it; without one, a plain TechnicalException is thrown.
			if (errorMessage!=null){
				throw new TechnicalContextException(message, e, true, errorMessage);
			}
			throw new TechnicalException(message, e, true);
		} finally {
			// Only a commit or rollback call that raised no JCoException gets here with
			// mustEndContext set.
			if (mustEndContext){
				JCoContext.end(destination);
				JcoSessionReferenceProvider.detachSessionFromProcess(tokenReference, this.configuration.getSapClientDestination());
			}
			JcoSessionReferenceProvider.detachUserDefinedSessionReference();
		}
		return resultProps;
	}


}
