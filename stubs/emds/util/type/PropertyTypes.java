// Stand-in for the host platform: simple types used for properties
package emds.util.type;

public class PropertyTypes {
	public static final SimpleType STRING = SimpleTypes.STRING;
}
