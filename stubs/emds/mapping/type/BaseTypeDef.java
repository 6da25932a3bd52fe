// Stand-in for the host platform: built-in simple type definition
package emds.mapping.type;

import emds.util.type.SimpleType;

import java.util.HashMap;
import java.util.Map;

public class BaseTypeDef implements SimpleTypeDefInterface {
	private static final long serialVersionUID = 1L;
	private static final Map<SimpleType, BaseTypeDef> BUILT_IN = new HashMap<SimpleType, BaseTypeDef>();

	private final SimpleType type;

	private BaseTypeDef(SimpleType type) {
		this.type = type;
	}

	/** the definition of a built-in type (one per type) */
	public static synchronized SimpleTypeDefInterface lookupSimpleType(SimpleType type) {
		BaseTypeDef def = BUILT_IN.get(type);
		if (def == null) {
			def = new BaseTypeDef(type);
			BUILT_IN.put(type, def);
		}
		return def;
	}

	public SimpleType getBaseType() {
		return type;
	}

	public int getMaxLength() {
		return -1;
	}

	@Override
	public String toString() {
		return type.getTypename();
	}
}
