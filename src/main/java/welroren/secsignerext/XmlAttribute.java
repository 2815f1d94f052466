package welroren.secsignerext;

/**
 * This class represents an attribute of an XML tag.
 * Its value is kept as written in the document or as set.
 */
public class XmlAttribute implements Comparable<XmlAttribute> {

	/**
	 * The tag is used only to resolve the prefix when attributes are compared.
	 */
	private XmlTag tag;
	private String name;
	private String value;

	/**
	 * Create a new attribute.
	 * @param tag the tag holding the attribute.
	 * @param name attribute's name, possibly with a name space prefix.
	 * @param value attribute's value.
	 */
	public XmlAttribute(XmlTag tag, String name, String value) {
		this.tag = tag;
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	/**
	 * Get the value of this attribute.
	 * @param normalized false for the value as it is kept; true for the form that is written
	 * outside serialization mode 1: entities and character references resolved, then '&amp;',
	 * '&lt;', '"', tab, line feed and carriage return escaped again.
	 * @return the attribute's value.
	 */
	public String getValue(boolean normalized) {
		if (!normalized) {
			return value;
		}
		// Unescaping first means an already escaped "&amp;" comes out once, not as "&amp;amp;".
		String unescaped = XmlUtil.unescape(value);
		StringBuilder builder = new StringBuilder(unescaped.length());
		for (int i = 0; i < unescaped.length(); i++) {
			char ch = unescaped.charAt(i);
			// '>' and the single quote are left unescaped in attribute values.
			switch (ch) {
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			case '\t':
				builder.append("&#x9;");
				break;
			case '\n':
				builder.append("&#xA;");
				break;
			case '\r':
				builder.append("&#xD;");
				break;
			default:
				builder.append(ch);
			}
		}
		return builder.toString();
	}

	/**
	 * @return the name space prefix of this attribute's name, or null if it has none.
	 */
	public String getNamespacePrefix() {
		int idx = name.indexOf(':');
		// idx > 0, so a name that starts with ':' counts as having no prefix.
		return (idx > 0) ? name.substring(0, idx) : null;
	}

	/**
	 * Attributes are ordered by the name space of their prefix, those without a prefix first,
	 * and then by their local name.
	 */
	public int compareTo(XmlAttribute other) {
		// A prefix that does not resolve sorts under "", the same as no prefix.
		int result = getNamespace().compareTo(other.getNamespace());
		if (result == 0) {
			result = getLocalName().compareTo(other.getLocalName());
		}
		return result;
	}

	private String getNamespace() {
		String prefix = getNamespacePrefix();
		String namespace = (null == prefix) ? null : tag.resolveNamespace(prefix);
		return (null == namespace) ? "" : namespace;
	}

	private String getLocalName() {
		// Without a colon indexOf gives -1, so the whole name is the local name.
		return name.substring(name.indexOf(':') + 1);
	}
}
