package emds.epi.impl.adapter.sap.rfc.channel;

import com.sap.conn.jco.JCoFunction;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

/**
 * Moves data in both directions between a JCo function and a message: load fills the function,
 * store reads it back.
 */
public interface JCoDataAdapter {
    
/**
  * helper method for XML to SAP / ORC to SAP conversion
  * @param function
  * @param message
  * @throws EpiBaseException
  */
 void load(final JCoFunction function, final Message message) throws EpiBaseException;
 
 
 /**
  * helper method for SAP-to-ORC conversion
  * @param function
  * @param optimizeForMassdata
  * @return
  * @throws EpiBaseException
  */
 Message store(final JCoFunction function, final boolean optimizeForMassdata) throws EpiBaseException;

}
