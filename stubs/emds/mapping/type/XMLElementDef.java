// Stand-in for the host platform: element definition of a message type
package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class XMLElementDef extends BaseContentDef {
	private static final long serialVersionUID = 1L;

	/** maxOccurs "unbounded" */
	public static final long UNBOUNDED = -1L;

	private final XMLElementDef parent;
	/** local declaration: namespace follows the root's element form; else always the target namespace */
	private final boolean local;
	private String localName;
	private String id;
	private int minOccurs = 1;
	private long maxOccurs = 1L;
	private SimpleTypeDefInterface contentType;
	private String defaultValue;
	private XMLSchemaAnnotation annotation;
	private final Map<String, String> appInfo = new LinkedHashMap<String, String>();
	private final List<Attribute> attributes = new ArrayList<Attribute>();

	/** creates the definition as child number index of parent (parent may be null) */
	public XMLElementDef(XMLElementDef parent, int index, boolean local) {
		this.parent = parent;
		this.local = local;
		if (parent != null) {
			parent.getChildDefs().add(index, this);
		}
	}

	/** maxOccurs: a number or "unbounded" */
	public void init(String localName, String id, int minOccurs, String maxOccurs) {
		this.localName = localName;
		this.id = id;
		this.minOccurs = minOccurs;
		this.maxOccurs = parseMaxOccurs(maxOccurs);
	}

	static long parseMaxOccurs(String maxOccurs) {
		if (maxOccurs == null || maxOccurs.trim().length() == 0) {
			return 1L;
		}
		if ("unbounded".equals(maxOccurs.trim())) {
			return UNBOUNDED;
		}
		return Long.parseLong(maxOccurs.trim());
	}

	public RootElementDef getRoot() {
		XMLElementDef e = this;
		while (e.parent != null) {
			e = e.parent;
		}
		return e instanceof RootElementDef ? (RootElementDef) e : null;
	}

	public QName getName() {
		RootElementDef root = getRoot();
		String ns = "";
		if (root != null && (!local || root.isElementFormQualified())) {
			ns = root.getTargetNamespace();
		}
		return new QName(ns, localName);
	}

	public String getSimpleName() {
		return localName;
	}

	public String getId() {
		return id;
	}

	public int getMinOccurs() {
		return minOccurs;
	}

	/** UNBOUNDED (-1) or the number */
	public long getMaxOccurs() {
		return maxOccurs;
	}

	@Override
	public boolean isSimple() {
		return contentType != null;
	}

	/** maxOccurs greater than 1 */
	public boolean isMultiple() {
		return maxOccurs == UNBOUNDED || maxOccurs > 1;
	}

	/** minOccurs 0 */
	public boolean isOptional() {
		return minOccurs == 0;
	}

	public void setContentType(SimpleTypeDefInterface contentType) {
		this.contentType = contentType;
	}

	public SimpleTypeDefInterface getContentType() {
		return contentType;
	}

	/** type of the simple content, null for complex content */
	public SimpleType getValueType() {
		return contentType != null ? contentType.getBaseType() : null;
	}

	/** lexical default value of the content (XSD "default"), or null */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** the default value cast to the value type, or null */
	public Object getDefaultValue() throws EpiBaseException {
		if (defaultValue == null || contentType == null) {
			return null;
		}
		return contentType.getBaseType().cast(defaultValue);
	}

	public void setAnnotation(XMLSchemaAnnotation annotation) {
		this.annotation = annotation;
	}

	public XMLSchemaAnnotation getAnnotation() {
		return annotation;
	}

	public void setOrchestraAppInfo(String key, String value) {
		appInfo.put(key, value);
	}

	public String getOrchestraAppInfo(String key) {
		return appInfo.get(key);
	}

	public void addAttribute(QName name, String id, SimpleTypeDefInterface type, boolean optional, String defaultValue,
			boolean fixed) {
		attributes.add(new Attribute(name, id, type, optional, defaultValue, fixed));
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		return getName().toString();
	}

	/** attribute definition of an element */
	public static class Attribute implements Serializable {
		private static final long serialVersionUID = 1L;

		private final QName name;
		private final String id;
		private final SimpleTypeDefInterface type;
		private final boolean optional;
		private final String defaultValue;
		private final boolean fixed;

		Attribute(QName name, String id, SimpleTypeDefInterface type, boolean optional, String defaultValue,
				boolean fixed) {
			this.name = name;
			this.id = id;
			this.type = type;
			this.optional = optional;
			this.defaultValue = defaultValue;
			this.fixed = fixed;
		}

		public QName getName() {
			return name;
		}

		public String getId() {
			return id;
		}

		public SimpleTypeDefInterface getType() {
			return type;
		}

		public boolean isOptional() {
			return optional;
		}

		/** the default (or, if fixed, the fixed) value */
		public String getDefaultValue() {
			return defaultValue;
		}

		public boolean isFixed() {
			return fixed;
		}
	}
}
