// Stand-in for the host platform: content definition of a message type
package emds.mapping.type;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseContentDef implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<BaseContentDef> childDefs = new ArrayList<BaseContentDef>();

	/** true for simple content (a value), false for child elements */
	public abstract boolean isSimple();

	/** children definitions in schema order */
	public List<BaseContentDef> getChildDefs() {
		return childDefs;
	}

	public int getChildDefCount() {
		return childDefs.size();
	}
}
