// Stand-in SAP system: a program registered at the gateway (a JCo server) that the system can call
package sapsystem;

import java.util.Map;

import com.sap.conn.jco.JCoException;

public interface Program {

	/**
	 * Runs a function. Parameters and the answer by parameter name: simple values, structures as
	 * maps, tables as lists of maps. tid null = synchronous call; else transactional, answer empty.
	 */
	Map<String, Object> call(String function, Map<String, ?> parameters, String tid) throws JCoException;

	/** The system confirms a transactional call that succeeded. */
	void confirmTid(String tid);
}
