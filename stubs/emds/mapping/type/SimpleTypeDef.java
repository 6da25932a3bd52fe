// Stand-in for the host platform: simple type derived by restriction
package emds.mapping.type;

import emds.util.type.SimpleType;

public class SimpleTypeDef implements SimpleTypeDefInterface {
	private static final long serialVersionUID = 1L;

	private final SimpleTypeDefInterface base;
	private MaxLengthRestriction restriction;

	public SimpleTypeDef(SimpleTypeDefInterface base) {
		this.base = base;
	}

	public void setRestriction(MaxLengthRestriction restriction) {
		this.restriction = restriction;
	}

	public MaxLengthRestriction getRestriction() {
		return restriction;
	}

	public SimpleTypeDefInterface getBase() {
		return base;
	}

	public SimpleType getBaseType() {
		return base.getBaseType();
	}

	public int getMaxLength() {
		return restriction != null ? restriction.getMaxLength() : base.getMaxLength();
	}

	@Override
	public String toString() {
		return base + (restriction != null ? "(maxLength " + restriction.getMaxLength() + ")" : "");
	}
}
