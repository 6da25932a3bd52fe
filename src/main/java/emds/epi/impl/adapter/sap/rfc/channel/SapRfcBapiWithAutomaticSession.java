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
import emds.epi.impl.adapter.sap.JcoSessionReferenceProvider;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class SapRfcBapiWithAutomaticSession extends SapRfcBapiBase
{
	
	public SapRfcBapiWithAutomaticSession(JCoDataAdapter dataAdapter, SAPOutboundChannel configuration)
	{
		super(dataAdapter,configuration);
	}
	
	public Map<String,Object> bapi_call_with_automatic_context_management(Map<String, Object> requestprops, JCoDestination destination, JCoRepository repository, JCoFunction function, boolean optimizeForMassdata, QualityOfService activeQOS) throws EpiBaseException, JCoException
	{
		Map<String,Object> resultProps = new HashMap<String,Object>();

		// indicates if a sap bapi call has been successfull
		boolean lastBAPIWasSuccess = false;

		logger.log(Level.FINE,"executing RFC as BAPI");
		// The message is reset so that an error message from an earlier call on this shared
		// instance is not reused.
		this.errorMessage=null;
		try{

			// create context, inject local session references and setup jco-context
			JcoSessionReferenceProvider.injectLocalSession();
			// The JCo context keeps the BAPI and its commit or rollback on the same SAP session;
			// it is ended in the finally block.
			JCoContext.begin(destination);

			logger.log(Level.INFO,"starting execution of BAPI");
			//execute BAPI
			function.execute(destination);
			logger.log(Level.INFO, "BAPI returned from sap");

			lastBAPIWasSuccess = isBapiSuccess(function);

			// if bapi was not successfull then transaction must be rolled back and exception must be thrown
			if(lastBAPIWasSuccess==false && configuration.isReturnBapiErrorAsResponse()==false) {
				this.prepareErrorMessageForBAPI(function, optimizeForMassdata, activeQOS );
				// execute rollback						    
				this.bapiTransactionRollback(repository, destination);
				throw new TechnicalContextException(LocalizedStringRepository.get("exception.execution_of_bapi_failed._rollback_executed."),true,this.errorMessage);
			}	


			logger.log(Level.INFO, "BAPI was successfull. Tying to commit BAPI");

			// commit transaction when BAPI was executed successfull
			// WAIT Parameter handling
			boolean commitWait = false;
			if(requestprops.containsKey("COMMITWAIT")){
				if(requestprops.get("COMMITWAIT") != null){
					// COMMITWAIT must be a Boolean when present; any other type causes a
					// ClassCastException, which is not caught here as a JCoException.
					commitWait = ((Boolean) requestprops.get("COMMITWAIT")).booleanValue();
				}
			} 

			// always commit transaction if Bapi was successfull
			if(lastBAPIWasSuccess){
				// commit bapi
				this.bapiTransactionCommit(repository, destination, commitWait);
				logger.log(Level.INFO, "BAPI_COMMIT was successfull");
			} else  {
				// rollback transaction if Bapi was not successfull
				this.bapiTransactionRollback(repository, destination);
				logger.log(Level.INFO, "BAPI_COMMIT was successfull");
			}

			//save response data in result map
			resultProps.put("MSG", this.dataAdapter.store(function,optimizeForMassdata));


		}catch (JCoException e){
			
			// The error message is built before the rollback, so it reflects the function's state
			// after execution.
			this.prepareErrorMessageForBAPI(function, optimizeForMassdata, activeQOS); //create an error message

			logger.log(Level.SEVERE,LocalizedStringRepository.get("exception.exception_occurred_in_rfcoutboundchannel"),e);
			String message = "Execution of BAPI failed. ";

			// execute rollback
			// in case of network errors the rollback might fail too. 
			// In this case we cannot handle the rollback return value because 
			// the main exception that cased the rollback is more important
			// than the rollback outcome.
			try{
				// A failed rollback is only appended to the text, so the original exception stays
				// the cause.
				this.bapiTransactionRollback(repository, destination);
				message += " Rollback executed. ";
			}catch (JCoException jcoException){
				message += " Rollback failed: " + jcoException.getMessage();
			} 

			if (this.errorMessage!=null){
				// return the message which contains the bapi-exception. Make sure that the exception has also the proper type
				throw new TechnicalContextException(message, e,true, this.errorMessage);

			} else {
				
				throw new TechnicalException(message, e,true);
			}


		}finally {
			// end context and release sap session
			JCoContext.end(destination);
			// The local session is released after the context ends, in the reverse order of setup.
			JcoSessionReferenceProvider.releaseLocalSession();
		}
		return resultProps;
	}
	
}
