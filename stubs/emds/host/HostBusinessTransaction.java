// Stand-in for the host platform: business transaction service (TIDs recorded per namespace)
package emds.host;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.business.TransactionState;
import emds.epi.impl.context.RuntimeContext;

/** Changes made inside a runtime context are undone when that context rolls back. */
public class HostBusinessTransaction implements BusinessTransaction {
	private final Set<List<Object>> recorded = ConcurrentHashMap.newKeySet();

	@Override
	public boolean isExisting(Reference<?> namespace, String tid) {
		return recorded.contains(key(namespace, tid));
	}

	@Override
	public TransactionState checkBusinessTransaction(Reference<?> namespace, String tid) {
		final List<Object> key = key(namespace, tid);
		if (!recorded.add(key)) {
			return TransactionState.EXISTING;
		}
		onRollback(new Runnable() {
			@Override
			public void run() {
				recorded.remove(key);
			}
		});
		return TransactionState.CREATED;
	}

	@Override
	public void undoBusinesTransaction(Reference<?> namespace, String tid) {
		final List<Object> key = key(namespace, tid);
		if (recorded.remove(key)) {
			onRollback(new Runnable() {
				@Override
				public void run() {
					recorded.add(key);
				}
			});
		}
	}

	private static void onRollback(Runnable undo) {
		RuntimeContext context = RuntimeContext.findContext();
		if (context != null) {
			context.onRollback(undo);
		}
	}

	private static List<Object> key(Reference<?> namespace, String tid) {
		return Arrays.<Object>asList(namespace, tid);
	}
}
