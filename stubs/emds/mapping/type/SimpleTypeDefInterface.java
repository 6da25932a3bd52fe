// Stand-in for the host platform: simple type definition of a message type
package emds.mapping.type;

import emds.util.type.SimpleType;

import java.io.Serializable;

public interface SimpleTypeDefInterface extends Serializable {
	/** the built-in type the definition is based on */
	SimpleType getBaseType();

	/** maximum length of the value, or -1 for none */
	int getMaxLength();
}
