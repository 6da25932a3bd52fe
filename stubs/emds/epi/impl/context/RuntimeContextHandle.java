// Stand-in for the host platform: handle that ends a runtime context
package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

public interface RuntimeContextHandle {
	void commit() throws EpiBaseException;

	/** does nothing when the context has already ended */
	void rollback();

	/** ends the context (rolled back unless committed) and removes it from its thread */
	void close();

	/** the context this handle ends */
	RuntimeContext getContext();
}
