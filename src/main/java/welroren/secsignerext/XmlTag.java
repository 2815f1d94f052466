package welroren.secsignerext;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import welroren.secsignersigg.Log;

/**
 * This class represents the start or end tag of an element.
 * It contains the name of the element, and possible
 * attributes that are defined for this tag.
 */
public class XmlTag {

	private String namespacePrefix;
	private String localName;
	private XmlElementNode element;
	private boolean empty;
	private boolean processingInstruction;
	private HashMap<String, String> namespaces = new HashMap<String, String>();
	private LinkedHashMap<String, XmlAttribute> attributes = new LinkedHashMap<String, XmlAttribute>();

	/**
	 * Create a new tag for the given element.
	 * @param element element defined by this tag.
	 * @param namespacePrefix name space prefix of the element; can be null.
	 * @param localName name of the element.
	 * @param empty true if this element does not have a separate end tag.
	 */
	public XmlTag(XmlElementNode element, String namespacePrefix, String localName, boolean empty) {
		this.namespacePrefix = namespacePrefix;
		this.localName = localName;
		this.element = element;
		this.empty = empty;
	}
	
	/**
	 * Create a new tag, and parse the content of an XML tag,
	 * such as "ns:Name attr='1'".
	 * @param tagString xml tag in the form "ns:Name attr='1'".
	 * @throws ParseException
	 */
	public XmlTag(String tagString) throws ParseException {
		XmlTokenizer tokenizer;
		int state;
		String name;
		String value;
		
		// If the tag declares an empty element, remove the last slash '/',
		// and indicate that this tag does not require a closing tag.
		empty = tagString.endsWith("/");
		if (empty) {
			// The trailing slash is removed before tokenizing, so "a/" does not become part of the
			// name.
			tagString = tagString.substring(0, tagString.length() - 1);
		}
		
		processingInstruction = tagString.startsWith("?");
		if (processingInstruction) {
			if (!tagString.endsWith("?")) {
				throw new ParseException("processing instruction does not end with ? in tag '" 
						+ tagString + "'.", 0);
			}
			tagString = tagString.substring(1, tagString.length() - 1);
		}
		
		// Split into local name, attribute names and attribute values, and name spaces. 
		tokenizer = new XmlTokenizer(new StringReader(tagString));
		tokenizer.reset();
		tokenizer.setCommentsEnabled(false);
		// Every character from '!' upward counts as part of a word, so a token can be "name=" or
		// "a:b". Only control characters and spaces separate tokens.
		tokenizer.setWordRange('!', Character.MAX_VALUE);
		tokenizer.addQuoteChar('"');
		tokenizer.addQuoteChar('\'');
		tokenizer.addWhitespaceRange(0, ' ');
		state = 0;
		while (true) {
			try {
				tokenizer.nextToken();
			}
			catch (IOException e) {
				Log.exception(e);
				throw new ParseException("XML tokenizer failed: " + e.getMessage(), 0);
			}
			
			if (tokenizer.tokenType == -1)
				break;
			
			value = tokenizer.tokenValue;
			
			switch (state) {
			case 0:
				int idx = value.indexOf(':');
				// A colon at position 0 does not split the name, so ":x" is kept whole as the
				// local name.
				if (idx > 0) {
					namespacePrefix = value.substring(0, idx);
					localName = value.substring(idx + 1);
				}
				else {
					localName = value;
				}
				state = 1;
				break;
			case 1:
				
				// The tokenizer may or may not attach the '=' to the name, so both the "name="
				// form and the "name =" form are accepted.
				if (!value.endsWith("=")) {
					name = value;
					try {
						tokenizer.nextToken();
					}
					catch (IOException e) {
						Log.exception(e);
						throw new ParseException("XML tokenizer failed to read attr = " + e.getMessage(), 0);
					}
					if (null == tokenizer.tokenValue || !tokenizer.tokenValue.equals("=")) {
						throw new ParseException("No = found in attribute '" + value + "' in tag '" + tagString + "'.", 0);
					}
				}
				else {
					name = value.substring(0, value.length() - 1);
				}

				try {
					tokenizer.nextToken();
				}
				catch (IOException e) {
					Log.exception(e);
					throw new ParseException("XML tokenizer failed to read attr value " + e.getMessage(), 0);
				}

				value = tokenizer.tokenValue;
				// Name space declarations are kept apart from the attributes, so they never show
				// up in attributeEntries().
				if (name.startsWith("xmlns:")) {
					namespaces.put(name.substring(6), value);
				}
				else if (name.equals("xmlns")) {
					namespaces.put("", value);
				}
				else {
					attributes.put(name, new XmlAttribute(this, name, value));
				}
			}
		}
	}

	/**
	 * Construct an empty XML tag, used by clone().
	 */
	private XmlTag() {
	}
	
	public void setElement(XmlElementNode element) {
		this.element = element;
	}
	
	/**
	 * Get false if the closing tag still exists separate from the
	 * starting tag.
	 * @return whether there is a closing tag separate from the starting tag.
	 */
	public boolean isEmptyElement() {
		return empty;
	}
	
	/**
	 * Set true if the closing tag should no longer exist separate from the
	 * starting tag.
	 * @param empty true if this tag must not generate a closing tag.
	 */
	public void setEmptyElement(boolean empty) {
		this.empty = empty;
	}
	
	/**
	 * @return whether this tag is a processing instruction,
	 * enclosed in '?' characters.
	 */
	public boolean isProcessingInstruction() {
		return processingInstruction;
	}
	
	/**
	 * Get the prefix of the element of this tag, which may
	 * be one of the name spaces.
	 * @return name space prefix of the element, or null
	 * if this tag does not use a name space prefix.
	 */
	public String getPrefix() {
		return namespacePrefix;
	}
	
	/**
	 * Get the local name of the element represented by this tag.
	 * @return local name of the element represented by this tag.
	 */
	public String getLocalName() {
		return localName;
	}
	
	/**
	 * Get the contents of the attribute with the given name.
	 * If no such attribute exists, then null is returned.
	 * @param name Attribute's name.
	 * @return String containing the attribute's contents
	 */
	public String getAttribute(String name) {
		XmlAttribute attr = attributes.get(name);
		if (null == attr) {
			return null;
		} else {
			// false asks XmlAttribute.getValue for the value without the mode-dependent conversion
			// that toStartTag requests outside mode 1.
			return attr.getValue(false);
		}
	}
	
	/**
	 * Get all attribute entries.
	 * @return entry set of attributes.
	 */
	public Iterator<Map.Entry<String, XmlAttribute>> attributeEntries() {
		return attributes.entrySet().iterator();
	}

	/**
	 * Set or modify the value of the attribute with the given name.
	 * @param name attribute's name.
	 * @param value attribute's value.
	 */
	public void setAttribute(String name, String value) {
		addAttribute(new XmlAttribute(this, name, value));
	}
	
	/**
	 * Add the given attribute to this element.
	 * @param attribute attribute to be added.
	 */
	public void addAttribute(XmlAttribute attribute) {
		attributes.put(attribute.getName(), attribute);
	}
	
	/**
	 * Get the name spaces declared in this tag.
	 * @return A map of namespace prefixes mapped to their namespaces.
	 */
	public Map<String, String> getNamespaces() {
		return namespaces;
	}
	
	/**
	 * Resolve the name space used in this element for some prefix.
	 * @param prefix name space prefix to be resolved.
	 * @return namespace of this prefix.
	 */
	public String resolveNamespace(String prefix) {
		return element.resolveNamespace(prefix);
	}
	
	/**
	 * Add a name space prefix mapping to this element.
	 * @param prefix Prefix to be added.
	 * @param namespace Name space to add.
	 */
	public void addNamespace(String prefix, String namespace) {
		namespaces.put(prefix, namespace);
	}
	
	/**
	 * Create a string containing the name space declarations for this tag.
	 * @param currentMappings Name spaces that are already existent at the parent of this node.
	 * @param usedPrefixes set of namespace prefixes used in the serialized document.
	 * This is applicable only in serialization mode 3 (sub tree).
	 * @param mode Serialization mode.
	 * @param printed out parameter cleared and set to the namespaces that must be added when this tag is printed.
	 * This is the list declared in this tag for mode 1, but it contains only the differential list for other modes.
	 * @return String containing XML declarations of name spaces that are valid in this element.
	 * @throws ParseException thrown if a name space was not defined in an element.
	 */
	public String namespaceDeclarations(Map<String, String> currentMappings, Set<String> usedPrefixes, int mode, 
			LinkedHashMap<String, String> printed) 
	throws ParseException {
		// Uses all mappings in scope, inherited ones included, not only those declared on this
		// tag.
		Map<String, String> inScopeNamespaces = this.element.getNamespaces();
		String prefix; 
		String ns;
		String oldValue;
		StringBuilder result;
		
		printed.clear();
		
		if (mode == 1) {
			// Mode 1 writes exactly the declarations that this tag made itself, whatever the
			// parent already declared.
			printed.putAll(this.namespaces);
		}
		else {
			// Ignore all name spaces except for those being used within the serialized document.
			if (mode != 3) {
				usedPrefixes = null;
			}
			
			// Determine which namespaces must be added to the serialized XML.
			// Add all namespaces with prefixes that are not currently mapped 
			// to new values or that are not yet mapped at all.
			Iterator<Map.Entry<String, String>> iterator = inScopeNamespaces.entrySet().iterator();
			Map.Entry<String, String> entry;
			while (iterator.hasNext()) {
				entry = iterator.next();
				prefix = entry.getKey();
				
				// If this is not a name space to be serialized, continue.
				if (null != usedPrefixes && !usedPrefixes.contains(prefix)) {
					continue;
				}
				
				ns = inScopeNamespaces.get(prefix);
				if (null == ns) {
					throw new ParseException("Defined name space \"" + prefix + "\" does not have a value.", 0);
				}
				else {
					// If this namespace was not declared previously, add it.
					oldValue = currentMappings != null ? currentMappings.get(prefix) : null;
					// Outside mode 1, a prefix is written only if the parent did not bind it, or
					// bound it to a different URI.
					if (null == oldValue) {
						printed.put(prefix, ns);
					}
					else {
						// If this namespace was declared with a different value, add it.
						if (!oldValue.equals(ns)) {
							printed.put(prefix, ns);
						}
					}
				}
			}
		}
		
		// Create a string from the declared namespaces of this element.
		Iterator<String> prefixes = printed.keySet().iterator();
		boolean first = true;
		result = new StringBuilder();
		while (prefixes.hasNext()) {
			prefix = prefixes.next();
			// The values come from the in-scope map. In mode 1 a declaration on this tag can only
			// be missing here if a clone removed it.
			ns = inScopeNamespaces.get(prefix);
			if (null == ns) 
				throw new ParseException("Name space " + prefix + 
						" was used, but not declared for element name " + localName, 0);
			if (!first) 
				result.append(' ');
			result.append("xmlns");
			if (prefix.length() > 0) 
				result.append(":").append(prefix);
			result.append("=\"").append(ns).append("\"");
			first = false;
		}
		return result.toString();
	}

	/**
	 * Get the start tag of this element.
	 * This is used to create the XML string representation of this tag.
	 * @param currentMappings Name spaces that are already existent at the parent of this node.
	 * @param usedPrefixes set of namespace prefixes used in the serialized document.
	 * This is applicable only in serialization mode 3 (sub tree).
	 * @param mode Serialization mode.
	 * @param printed out parameter cleared and set to the namespaces that must be added when this tag is printed.
	 * This is the list declared in this tag for mode 1, but it contains only the differential list for other modes.
	 * @return String containing the start tag.
	 * @throws ParseException 
	 */
	public String toStartTag(Map<String, String> currentMappings, Set<String> usedPrefixes, int mode,
			LinkedHashMap<String, String> printed) 
	throws ParseException {
		StringBuilder buffer = new StringBuilder("<");

		// Start tag with the element and name space names and attributes.
		if (namespacePrefix != null)
			buffer.append(namespacePrefix).append(":");
		
		buffer.append(localName);
		
		// Get namespace declarations of this element.
		String declarations = namespaceDeclarations(currentMappings, usedPrefixes, mode, printed);
		if (declarations.length() > 0) {
			buffer.append(" ");
			buffer.append(declarations);
		}
		
		// Outside mode 1 (keep all), attributes are sorted.
		boolean normalize = mode != 1;
		Collection<XmlAttribute> orderedAttributes;

		if (normalize) {
			// Outside mode 1, attributes are ordered by XmlAttribute's natural ordering through
			// the TreeSet. Attributes that compare equal are collapsed into one.
			orderedAttributes = new TreeSet<XmlAttribute>();
		}
		else {
			orderedAttributes = new LinkedList<XmlAttribute>();
		}
	
		Iterator<Map.Entry<String, XmlAttribute>> iterator = attributes.entrySet().iterator();
		
		while (iterator.hasNext()) {
			orderedAttributes.add(iterator.next().getValue());
		}
	
		Iterator<XmlAttribute> attributeIter = orderedAttributes.iterator();
		XmlAttribute attribute;
	
		while (attributeIter.hasNext()) {
			attribute = attributeIter.next();
			buffer.append(" ").append(attribute.getName()).append("=\"").append(attribute.getValue(normalize)).append("\"");
		}
	
		// Outside mode 1, empty elements get a separate end tag.
		buffer.append(empty && !normalize ? "/>" : ">");
		
		return buffer.toString();
	}
	
	/**
	 * Get the closing tag for the element represented by this tag.
	 * @return this element's end tag.
	 */
	public String getEndTag() {
		String endTag = "</";
		String prefix = getPrefix();
		if (null != prefix) {
			endTag += prefix + ":";
		}
		return endTag + getLocalName() + ">";
	}
	
	/** 
	 * Get the start tag as a string.
	 * @return tag as a string.
	 */
	public String toString() {
		try {
			return toStartTag(null, null, 1, new LinkedHashMap<String, String>());
		}
		catch (ParseException e) {
			return "Could not encode XML tag: " + e;
		}
	}
    
    /**
     * Create and return a clone of this XML tag node.
     */
    public XmlTag clone()  {
    	XmlTag clone = new XmlTag();
    	if (null != namespacePrefix) {
    		clone.namespacePrefix = new String(namespacePrefix);
    	}
    	if (null != localName) {
    		clone.localName = new String(localName);
    	}
    	// A shallow copy: the attribute objects are shared, and they still point back to the
    	// original tag.
    	clone.attributes = (LinkedHashMap<String, XmlAttribute>)this.attributes.clone();
    	clone.empty = empty;
    	clone.processingInstruction = processingInstruction;
    	if (null != namespaces) {
    		clone.namespaces = (HashMap<String, String>)namespaces.clone();
    	}
    	return clone;
    }

}
