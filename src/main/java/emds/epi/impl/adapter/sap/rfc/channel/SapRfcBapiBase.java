package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Base class for handling outbound BAPI calls: evaluation of the BAPI RETURN parameter,
 * commit and rollback.
 */
public class SapRfcBapiBase {

	protected static Logger logger = Logger.getLogger("emds.runtime.sap");

	/**
	 * These caches are keyed by function name and are never invalidated, so a RETURN parameter
	 * change in SAP is only seen after a new instance is built.
	 */
	private Map<String, Boolean> cacheReturnInExport = new HashMap<String, Boolean>();
	private Map<String, Boolean> cacheReturnInTable = new HashMap<String, Boolean>();
	
	/*
	 * dataAdapter for the data transfer through the connector
	 */
	protected JCoDataAdapter dataAdapter;
    /*
     * configurationObject
     */
	protected SAPOutboundChannel configuration;

	/**
	 * Temporarly error
	 */
	protected Message errorMessage=null;


	/**
	 * Constructor, creates Object only
	 * @param dataAdapter
	 * @param configuration
	 */
	public SapRfcBapiBase(JCoDataAdapter dataAdapter, SAPOutboundChannel configuration){
		this.dataAdapter = dataAdapter;
		this.configuration = configuration;
	}
	
	/**
	 * 
	 * Creates a message to be used as BAPI response or exception
	 * 
	 * @param function
	 * @param optimizeForMassdata
	 * @param activeQOS
	 */
	protected void prepareErrorMessageForBAPI(final JCoFunction function, final boolean optimizeForMassdata, final QualityOfService activeQOS ){
		// Only the first error message is kept; callers must reset errorMessage to null before
		// each call, or an earlier call's message would be reused.
		if (this.errorMessage!=null){
			return; // error message already created
		}

		// the message is stored in a separate context; a failure is returned instead of thrown
		Exception e = RuntimeContext.executeWithoutException(new ContextExec() {
			@Override
			public void executeMethod() throws Exception {
				RuntimeContext.obtainContext().setQualityOfService(activeQOS);
				errorMessage = dataAdapter.store(function, optimizeForMassdata);
			}
		});
		
		if (e!=null){
			logger.log(Level.SEVERE, "Failed to create error bapi message", e);
			// On failure errorMessage stays null, and callers then throw a plain
			// TechnicalException without message context.
			errorMessage=null;
		}
		
	}
	
	
	
	/**
	 * Evaluates the given type to know if it denotes an error message or not.
	 * @param type
	 * @return true for an error or abort type
	 */
	private boolean isError(String type ){
		
		 // Only types "A" and "E" count as errors, and the comparison is case-sensitive; any other
		 // value, including an empty one, is treated as success; a null type would throw.
		 if ((type.equals("A"))||(type.equals("E"))){
			 return true;
		 }
		 return false;
	 }
	
	
	
	private boolean isReturnInExport(JCoFunction bapiFunction){
		logger.log(Level.INFO, "isReturnInExport: "+bapiFunction.getName());
		boolean retValue = false;
		
		String functionName = bapiFunction.getName();
		// A cached result is returned before the field iteration, so each function name is
		// inspected only once per instance.
		if(cacheReturnInExport.containsKey(functionName)){
			return cacheReturnInExport.get(functionName).booleanValue();
		}
		
		if(bapiFunction.getExportParameterList() != null){
			JCoFieldIterator it = bapiFunction.getExportParameterList().getFieldIterator();
			while (it.hasNextField())
			{ 
				JCoField field = it.nextField();
				if(field.getName().equalsIgnoreCase("RETURN")){  
					cacheReturnInExport.put(functionName, true); 
					logger.log(Level.INFO, "isReturnInExport: "+bapiFunction.getName()+" true");
					return true;
				}
			}
		}
		
		cacheReturnInExport.put(functionName, retValue); 
		logger.log(Level.INFO, "isReturnInExport: "+bapiFunction.getName()+" false");
		
		return retValue;
	}


	private boolean isReturnInTable(JCoFunction bapiFunction){
		logger.log(Level.INFO, "isReturnInTable: "+bapiFunction.getName());
		boolean retValue = false;
		
		String functionName = bapiFunction.getName();
		if(cacheReturnInTable.containsKey(functionName)){
			return cacheReturnInTable.get(functionName).booleanValue();
		}
		
		if(bapiFunction.getTableParameterList() != null){
			JCoFieldIterator it = bapiFunction.getTableParameterList().getFieldIterator();
			while (it.hasNextField())
			{ 
				JCoField field = it.nextField();
				
				if(field.getName().equalsIgnoreCase("RETURN")){  
					cacheReturnInTable.put(functionName, true); 
					logger.log(Level.INFO, "isReturnInTable: "+bapiFunction.getName()+" true");
					return true;
				}
			}
		}
		
		cacheReturnInTable.put(functionName, retValue); 
		logger.log(Level.INFO, "isReturnInTable: "+bapiFunction.getName()+" false");
		
		return retValue;
	}
	
	/**
	 * 
	 * Extracts the error messages from the exported RETURN structure, else the RETURN table of the given BAPI
	 * @param bapiFunction			BAPI function containing information about procesing of bapi
	 * @return						error string from BAPI_RETURN structure or table
	 */
	private String extractErrorMessage(JCoFunction bapiFunction){
		if(isReturnInExport(bapiFunction)){
			return bapiFunction.getExportParameterList().getStructure("RETURN").getString("MESSAGE");
		}
		JCoParameterList tables = bapiFunction.getTableParameterList();
		if(tables == null){
			return "No message available";
		}
		JCoTable jcoReturn = tables.getTable("RETURN");
		if(jcoReturn == null){
			return "No message available";
		}
		
		String message = "";
		// Error texts are joined with ", "; for two error rows "X" and "Y" the result is "X, Y",
		// and with no error rows it is an empty string.
		for (int i = 0; i < jcoReturn.getNumRows(); i++)
		  {
			jcoReturn.setRow(i);
			String type = jcoReturn.getString("TYPE");
		    if(isError(type)){
		    	if(message.length()>0){
		    	    message += ", ";
		    	}
		    	message += jcoReturn.getString("MESSAGE");
		    
		    }
		  }

		return message;
	}


	
	protected boolean isBapiSuccess(JCoFunction bapiFunction){
		logger.log(Level.INFO, "isBapiSuccess: "+bapiFunction.getName());
		
		if(isReturnInExport(bapiFunction)){
			return isBapiSuccessExport(bapiFunction);
		}else if(isReturnInTable(bapiFunction)){
			return isBapiSuccessTable(bapiFunction);
		}
		
		// A function with no RETURN parameter in either exports or tables is always considered
		// successful; exports are checked first when both exist.
		return true; 
	}
	
	//gets return values form table
 	 private boolean isBapiSuccessTable(JCoFunction bapiFunction){
 		logger.log(Level.INFO, "isBapiSuccessTable: "+bapiFunction.getName());

 		JCoTable jcoReturn = bapiFunction.getTableParameterList().getTable("RETURN");
		 for (int i = 0; i < jcoReturn.getNumRows(); i++)
		  {
			 jcoReturn.setRow(i);
			 String type = jcoReturn.getString("TYPE");
		    if(isError(type)){
		    	logger.log(Level.INFO, "isBapiSuccessTable: "+bapiFunction.getName()+" false ");
		    	return false;
		    }
		  }
		 logger.log(Level.INFO, "isBapiSuccessTable: "+bapiFunction.getName()+" true ");
		 return true;
	 }
	 //gets return values from export
 	 private boolean isBapiSuccessExport(JCoFunction bapiFunction){
 		logger.log(Level.INFO, "isBapiSuccessExport: "+bapiFunction.getName());
		
		JCoStructure jcoReturn = bapiFunction.getExportParameterList().getStructure("RETURN");
		 
		String type = jcoReturn.getString("TYPE");
		if(isError(type)){
			logger.log(Level.INFO, "isBapiSuccessExport: "+bapiFunction.getName()+" false ");
		    return false;
		}
		logger.log(Level.INFO, "isBapiSuccessExport: "+bapiFunction.getName()+" true ");
		return true;
	 }

	 /**	 
	 * Executes the bapi transaction commit method for committing the bapi transaction
	 * @param repository
	 * @param client
	 * @param wait	for process to end?
	 * @throws JCoException			If an error occurs during BAPI call or the commit reports an error.
	 */
	protected void bapiTransactionCommit(JCoRepository repository ,JCoDestination client, boolean wait) throws JCoException	{
		logger.log(Level.INFO, "bapiTransactionCommit: calling bapi transaction commit");
		logger.log(Level.INFO, "bapiTransactionCommit: obtaining BAPI_TRANSACTION_COMMIT from repository");
		JCoFunction bapiCommit = repository.getFunction("BAPI_TRANSACTION_COMMIT");
		if(wait){
			logger.log(Level.INFO, "bapiTransactionCommit: setting WAIT to 'X'");
			// WAIT is set to "X" only when requested, which makes the commit wait until updates
			// are complete; otherwise the parameter keeps its default.
			bapiCommit.getImportParameterList().setValue("WAIT","X");
		}
		logger.log(Level.INFO, "bapiTransactionCommit: starting sap call");
		bapiCommit.execute(client);
		logger.log(Level.INFO, "bapiTransactionCommit: returned from sap-call");
		
		// The commit result is read from the exported RETURN structure; an "A" or "E" type is
		// raised as a JCoException carrying its error text.
		if(isBapiSuccessExport(bapiCommit) == false){
			logger.log(Level.INFO, "bapiTransactionCommit: error occured"+extractErrorMessage(bapiCommit));
			throw new JCoException(101, "SYSTEM_ERROR", "BAPI_TRANSACTION_COMMIT failed. "+extractErrorMessage(bapiCommit));
		}

	}

	/**
	 * Executes the bapi transaction rollback method for rollback the bapi transaction
	 * @param repository
	 * @param client
	 * @throws JCoException			If an error occurs during BAPI call or the rollback reports an error.
	 */
	 protected void bapiTransactionRollback(JCoRepository repository, JCoDestination client) throws JCoException{
		 logger.log(Level.INFO, "bapiTransactionRollback");
		 JCoFunction bapiRollback = repository.getFunction("BAPI_TRANSACTION_ROLLBACK");
		 logger.log(Level.INFO, "bapiTransactionRollback: starting sap call");
		 bapiRollback.execute(client);
		 
		 logger.log(Level.INFO, "bapiTransactionRollback: returned from sap call");
		 // A rollback that reports an error is raised the same way as a failed commit.
		 if(isBapiSuccessExport(bapiRollback) == false){
			 logger.log(Level.INFO, "bapiTransactionRollback: error occured"+extractErrorMessage(bapiRollback));
			 throw new JCoException(101, "SYSTEM_ERROR", "BAPI_TRANSACTION_ROLLBACK failed. "+extractErrorMessage(bapiRollback));
		 }

	 }

}
