package welroren.secsignerext;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import welroren.secsignersigg.Log;

/**
 * This class represents an XML element node, with a number
 * of child nodes that can contain text or other element nodes.
 */
public class XmlElementNode extends XmlParentNode implements XmlMarker {

	// Tag holding the name, the attributes and the name spaces of this element.
	private XmlTag tag;

	/**
	 * Create an XML element node from the data in the given tag.
	 * @param tag XML tag from which the node is to be initialized.
	 */
	public XmlElementNode(XmlTag tag) {
		// The tag keeps a back reference to its element so that name space lookups made through
		// the tag reach this node and its parents.
		this.tag = tag;
		tag.setElement(this);
	}
	
	/**
	 * Create an XML element node with the given name.
	 * @param namespacePrefix Name space prefix of the node.
	 * @param localName local name of the element.
	 */
	public XmlElementNode(String namespacePrefix, String localName) {
		// A tag built here is never empty at first, and it has no name spaces or attributes until
		// they are added.
		tag = new XmlTag(this, namespacePrefix, localName, false);
	}
	
	/**
	 * Allow clone() to create an empty general instance.
	 */
	protected XmlElementNode() {
	}
	
	/**
	 * Add a sub node to this parent node using the checking add of the child list.
	 * @param element XML sub node to be added to this parent node.
	 */
	public void addChild(XmlElementNode element) {
		addChildAt(null, element, true);
	}
	
	/**
	 * Add a sub node to this parent node by appending it to the child list
	 * without a check.
	 * @param element XML element node to be added to this parent.
	 */
	public void addChildWithoutCheck(XmlElementNode element) {
		addChildAt(null, element, false);
	}

	/**
	 * Insert a sub node into this parent node at the given index, using the checking insert of
	 * the child list.
	 * @param index index where to insert the node.
	 * @param element XML element node to insert.
	 */
	public void insertChild(int index, XmlElementNode element) {
		addChildAt(Integer.valueOf(index), element, true);
	}

	/**
	 * Get the list of all child nodes, text nodes included.
	 * @return the child list, which is empty if this element has no children.
	 */
	public XmlNodeList getChildNodes() {
		return (children == null) ? new XmlNodeList() : children;
	}

	/**
	 * Add the given sub element to this parent node at the given index.
	 * If the index is null, the node will be added to the list of sub nodes.
	 * @param index index where to insert the node, or
	 * null for adding the node to the list of sub nodes.
	 * @param element XML element node to add as a sub node to this parent node.
	 * @param check true for adding the node with the checking add of the child list,
	 * false for appending it without a check.
	 */
	private final void addChildAt(Integer index, XmlElementNode element, boolean check) {
		// The child list is created lazily, so a leaf element keeps children as null and every
		// reader has to test for that.
		if (children == null) {
			children = new XmlNodeList();
		}
		if (check) {
			if (index != null) {
				children.insert(index.intValue(), element);
			}
			else {
				children.add(element);
			}
		}
		else {
			// An append without a check can only go at the end of the list, so an insert index is
			// refused here.
			if (index != null) {
				throw new IllegalArgumentException("The combination of an insert index with the parameter no-check is not support in XmlElementNode.addChild()."); 
			}
			children.append(element);
		}
		// Once a child is added the element can no longer be written as an empty tag, so the flag
		// is cleared after the child is attached.
		element.setParent(this);
		tag.setEmptyElement(false);
	}
	
	/**
	 * Add the given text node to the list of children using the checking add
	 * of the child list.
	 * @param text text node to be added to this element.
	 */
	public void addText(XmlTextNode text) {
		addTextNode(text, true);
	}
	
	/**
	 * Adds the given text node as a data entry to the list of children.
	 * @param text text node to be added to this element.
	 * @param check true for adding the node with the checking add of the child list,
	 * false for appending it without a check.
	 */
	public void addTextNode(XmlTextNode text, boolean check) {
		// Like addChildAt, adding text clears the empty flag.
		if (children == null) {
			children = new XmlNodeList();
		}
		if (check) {
			children.add(text);
		}
		else {
			children.append(text);
		}
		text.setParent(this);
		tag.setEmptyElement(false);
	}
	
	/**
	 * Get a sub node with the given name.
	 * @param namespacePrefix name space prefix to match for the child node.
	 * If this prefix is null, all name spaces are matched.
	 * @param localName Local name of the child to be found.
	 * @return Child with the given name, or null if not found.
	 * @throws ParseException if more than one child matches.
	 */
	public XmlElementNode getChild(String namespacePrefix, String localName) 
	throws ParseException {
		XmlElementNode[] nodes = getChildren(namespacePrefix, localName);
		if (null == nodes)
			return null;
		// Returns null if there is no match, and throws if more than one child matches, so callers
		// can tell "missing" apart from "ambiguous".
		if (nodes.length > 1)
			throw new ParseException("There is another child named " + localName, 0);
		return nodes[0];
	}
	
    /**
     * Get all child elements of this element with a given name.
     * Names are compared ignoring case.
     * @param namespacePrefix Prefix of the name space in which to search for the children,
     * or null to search all elements.
     * @param localName The name of the element that you want to match.
     * If this is null, all child elements with the given prefix are returned.
     * If both namespacePrefix and localName are null, all child elements are returned.
     * @return array of matching child elements,
     * or null if there are no children with the given name.
     */
    public XmlElementNode[] getChildren(final String namespacePrefix, final String localName) {
    	Iterator<XmlNode> iterator;
    	XmlNode child;
    	XmlElementNode element;
    	XmlNodeList nodeList;
    	
        // An element with children but none that match also gives null, never an empty array.
        if (children != null) {
        	boolean nameOk;
        	boolean nsOk;

        	nodeList = new XmlNodeList(); 
        	
        	iterator = children.iterator();
        	
        	// Optimize in case both parameters are null.
    		if (namespacePrefix == null && localName == null) {
    			while (iterator.hasNext()) {
    				child = iterator.next();
    				if (child instanceof XmlElementNode)
    					nodeList.append(child);
    			}
            }
    		else {
    			while (iterator.hasNext()) {
    				child = iterator.next();
    				if (child instanceof XmlElementNode) {
    					element = (XmlElementNode)child;
    					nameOk = true;
    					nsOk = true;
    					// A null argument acts as a wildcard. Prefixes are compared as written,
    					// not resolved to their name space, and both comparisons ignore case.
    					if (localName != null)
    						nameOk = localName.equalsIgnoreCase(element.getLocalName());
    					if (namespacePrefix != null)
    						nsOk = namespacePrefix.equalsIgnoreCase(element.getPrefix());
    					if (nameOk && nsOk)
    						nodeList.append(element);
    				}
    			}
    		}
    		if (nodeList.size() == 0)
    			return null;
            return nodeList.toArray();
        }
        return null;
    } 
    
    /**
     * Get the first text node of this node.
     * @return text node of this element, or null if there is no text node.
     */
	public XmlTextNode getTextNode() {
		XmlNode child;
		if (children != null) {
			Iterator<XmlNode> iterator = children.iterator();
			while (iterator.hasNext()) {
				child = iterator.next();
				if (child instanceof XmlTextNode)
					return (XmlTextNode)child;
			}
		}
		return null;
	}
	
	/**
	 * Get this element serialized as an XML string.
	 * @return XML string representation of this element, including its
	 * start, end and its childrens' tags.
	 * @throws ParseException
	 */
	public String toXmlString() throws ParseException {
		// A fresh map is used on every call because writeTo adds the default prefix entry to the
		// map it is given.
		return serializeToString(null, new HashMap<String, String>(), 1);
	}
	
	/**
	 * Recursively serialize this element node and its children to a writer.
	 * @param writer writer that serialized XML is to be written to.
	 * @param includeOnly if not null, only child nodes contained in this node list are written.
	 * @param currentNamespaces name space mappings that are already defined
	 * at the parent of this node. Can be null.
	 * @param mode Serialization mode.
	 * @throws ParseException
	 * @throws IOException
	 */
	public void writeTo(Writer writer, XmlNodeList includeOnly, Map<String, String> currentNamespaces, int mode) 
	throws ParseException, IOException {
		// Ensure that the default name space prefix is contained in the current name spaces.
		if (null != currentNamespaces && !currentNamespaces.containsKey("")) {
			// Mapping "" to "" means an element with no prefix, inside a parent with no default
			// name space, does not emit an empty xmlns declaration.
			currentNamespaces.put("", "");
		}
		
		// In mode 3 (sub tree) collect the name space prefixes used by this element.
		TreeSet<String> usedPrefixes = null;
		// In mode 3 only the prefixes used by this element's own name and attributes are passed
		// on, so only those declarations are written.
		if (mode == 3) {
			usedPrefixes = new TreeSet<String>();
			collectUsedPrefixes(usedPrefixes);
		}
		
		// Create map for storing which namespaces were actually printed.
		LinkedHashMap<String, String> printed = new LinkedHashMap<String, String>();
		
		String startTag = tag.toStartTag(currentNamespaces, usedPrefixes, mode, printed);
		
		// toStartTag() returns the namespaces that were actually exported.
		// Recursive calls get the 'currentNamespaces' as well as 'printed' variable. 
		HashMap<String, String> newNamespaces = new HashMap<String, String>();
		// Children inherit the parent's mappings with this tag's printed declarations laid on top.
		// With a null map, newNamespaces stays empty, so children treat every name space as
		// undeclared.
		if (null != currentNamespaces) {
			newNamespaces.putAll(currentNamespaces);
			newNamespaces.putAll(printed);
		}
		
		writer.write(startTag);
		
		writeChildren(writer, includeOnly, newNamespaces, mode);
		
		// Empty elements in mode 1 (keep all) get no separate end tag.
		String endTag = null;
		// Mode 1 keeps the "<a/>" form that toStartTag wrote. Every other mode writes a start tag
		// plus a separate end tag.
		if (!tag.isEmptyElement() || mode != 1) {
			endTag = tag.getEndTag();
		}
		
		if (null != endTag) {
			writer.write(endTag);
		}
	}
	
	public String serializeToString(XmlNodeList includeOnly, Map<String, String> currentNamespaces, int mode) throws ParseException {
		byte[] bytes = serializeToBytes(includeOnly, currentNamespaces, mode);
		try {
			// The bytes were written with UTF-8 just before, so they are decoded with the same
			// charset here.
			return new String(bytes, 0, bytes.length, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			Log.exception(e);
			throw new ParseException(e.getMessage(), bytes.length);
		}		
	}
	
	/**
	 * Serialize this element to a byte array.
	 * @see #toXmlString()
	 * @return this element serialized as a byte array with UTF-8 encoding.
	 * @throws ParseException
	 */
	public byte[] toXmlBytes() throws ParseException {
		return serializeToBytes(null, new HashMap<String, String>(), 1);
	}
	
	/**
	 * Serialize this element to a byte array.
	 * @see #toXmlString()
	 * @param currentNamespaces name space definitions that are already existent at the parent of this node.
	 * @return this element serialized as a byte array with UTF-8 encoding.
	 * @throws ParseException
	 */
	private final byte[] serializeToBytes(XmlNodeList includeOnly, 
			Map<String, String> currentNamespaces, int mode) 
	throws ParseException {
		XmlOutputBuffer buffer = new XmlOutputBuffer();
		
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(buffer, "UTF-8"));
			// The flush is needed before the bytes are read, otherwise characters still held by
			// the writers would be lost. The writers are never closed, because the buffer lives in
			// memory only.
			writeTo(writer, includeOnly, currentNamespaces, mode);
			writer.flush();
			// toBytes(true) copies exactly count bytes. toByteArray() here returns the whole
			// backing array, which may include unused trailing bytes.
			return buffer.toBytes(true);
		}
		catch (Exception e) {
			Log.exception(e);
			// Any failure during serialization is reported as a ParseException whose offset is the
			// number of bytes written so far.
			throw new ParseException(e.getMessage(), buffer.size());
		}
	}

	public String toString() {
		try {
			return toXmlString();
		}
		catch (ParseException e) {
			Log.exception(e);
			return "Could not encode this XML element: " + e;
		}
	}
	
	/**
	 * Get the name space prefix used in the XML tag defining this element.
	 * @return String representing the prefix of the element, or null
	 * if no prefix is present in the XML element.
	 */
	public String getPrefix() {
		return tag.getPrefix();
	}
	
	/**
	 * Get the local name of the XML element represented by this node.
	 * @return String representing the local name of this element.
	 */
	public String getLocalName() {
		return tag.getLocalName();
	}
	
	/**
	 * Get the value of the attribute of this element with the given name.
	 * @param name Name of attribute to retrieve.
	 * @return String representing the attribute's value,
	 * or null if no attribute exists with this name.
	 */
	public String getAttribute(String name) {
		return tag.getAttribute(name);
	}
	
	/**
	 * Set the value of the attribute of this element with the given name.
	 * @param name Name of attribute to set.
	 * @param value Attribute's value.
	 */
	public void setAttribute(String name, String value) {
		tag.setAttribute(name, value);
	}
	
	/**
	 * Return all name spaces that are effective within this element.
	 * @return name spaces. This map includes the name space mappings of the parents
	 * and of this element. Key is the namespace prefix, value is the namespace that prefix refers to.
	 * The value of the default namespace has the empty string ("") as its key.
	 */
	public TreeMap<String, String> getNamespaces() {
		TreeMap<String, String> namespaces = new TreeMap<String, String>();
		
		// Add values from parent.
		XmlParentNode parent = getParent();
		if (null != parent) {
			// XmlRootParent returns null, so the recursion stops at the document root.
			TreeMap<String, String> parentNamespaces = parent.getNamespaces();
			if (null != parentNamespaces) {
				namespaces.putAll(parentNamespaces);
			}
		}
		
		// This element's own declarations override those inherited from its parents for the same
		// prefix.
		namespaces.putAll(tag.getNamespaces());
		
		return namespaces;
	}

	private final void collectUsedPrefixes(Set<String> prefixes) {

		// Add this element's prefix.
		String prefix = getPrefix();
		// A missing prefix is stored as "", the same key used for the default name space.
		if (null == prefix) {
			prefixes.add("");
		}
		else {
			prefixes.add(prefix);
		}
		
		// Add name space prefixes being used by attributes.
		String attributePrefix;
		Iterator<Map.Entry<String, XmlAttribute>> attributes = tag.attributeEntries();
		Map.Entry<String, XmlAttribute> attribute;
		while (attributes.hasNext()) {
			attribute = attributes.next();
			attributePrefix = attribute.getValue().getNamespacePrefix();
			if (null != attributePrefix) {
				prefixes.add(attributePrefix);
			}
		}
	}

	/**
	 * Resolve the namespace being defined with a specific prefix.
	 * @param prefix Namespace prefix for which to resolve the value.
	 * @return Namespace, or null if the prefix cannot be resolved.
	 */
	public String resolveNamespace(String prefix) {

		// The prefix "xml" is always bound to the XML namespace.
		if ("xml".equals(prefix)) {
			return "http://www.w3.org/XML/1998/namespace";
		}
		
		// Resolve using this tag's dictionary.
		String namespace = tag.getNamespaces().get(prefix);
		
		// Try to resolve using the parent.
		if (null == namespace) {
			XmlParentNode parent = getParent();
			// The lookup stops at XmlRootParent, because that class calls back into its owner and
			// would loop forever.
			if (null != parent && !(parent instanceof XmlRootParent)) {
				namespace = parent.resolveNamespace(prefix);
			}
		}
		
		return namespace;
	}

	/**
	 * Add a name space prefix mapping to this element.
	 * @param prefix Prefix to be added.
	 * @param namespace Name space to add.
	 */
	public void addNamespace(String prefix, String namespace) {
		tag.addNamespace(prefix, namespace);
	}
	 
	/**
	 * Serialize the children of this element into the given writer.
	 * @param writer writer to the serialized XML string of this element's children to.
	 * @param includeOnly if not null, only child nodes contained in this node list are written.
	 * @param namespacesInScope name spaces that are previously mapped in the scope of this element and
	 * known to be in the scope when serializing this element.
	 * @param mode Serialization mode
	 * @throws ParseException
	 * @throws IOException
	 */
	public void writeChildren(Writer writer, XmlNodeList includeOnly,
			Map<String, String> namespacesInScope, int mode) 
	throws ParseException, IOException {
    	
    	// Write the children of this element.
        if (children == null)
            return;
		Iterator<XmlNode> iterator = children.iterator();
		XmlNode child;
		boolean include;
		while (iterator.hasNext()) {
			child = iterator.next();
			include = true;
			
			// Check the include-only list.
			if (null != includeOnly)
				include = includeOnly.contains(child);
			
			// Add the child node.
			if (include) {
				if (child instanceof XmlElementNode) {
					((XmlElementNode)child).writeTo(writer, includeOnly, namespacesInScope, mode);
				}
				else {
					String text;
					text = ((XmlTextNode)child).getSerializedText(mode);

					// Outside mode 1, text is first unescaped and then escaped again in one fixed
					// form. For example "a&gt;b" and "a>b" both come out as "a&gt;b", and a
					// carriage return comes out as "&#xD;".
					if (mode != 1) {
						// Unescape the text, then escape '&', '<', '>' and carriage returns again.
						String unescaped = XmlUtil.unescape(text);
						int length = unescaped.length();
						StringBuilder builder = new StringBuilder(length);
						char ch;
						for (int i = 0; i < length; i++) {
							ch = unescaped.charAt(i);
							if (ch == '&') {
								builder.append("&amp;");
							}
							else if (ch == '<') {
								builder.append("&lt;");
							}
							else if (ch == '>') {
								builder.append("&gt;");
							}
							else if (ch == '\r') {
								builder.append("&#xD;");
							}
							else {
								builder.append(ch);
							}
						}
						text = builder.toString();
					}
					writer.write(text);
				}
			}
		}
	}
	
	/**
	 * Get the trimmed and unescaped value of the first XML text node contained in this element.
	 * @return String unescaped text contents of this node, or null if no text node was found.
	 */
	public String getTrimmedText() {
		XmlTextNode textNode = getTextNode();
		return (null == textNode) ? null : textNode.getTrimmedText();
	}

	/**
	 * Create and return a clone of this XML element node.
	 * The child nodes are shared with the clone and get the clone as their parent.
	 */
	public XmlElementNode clone()  {
		XmlElementNode clone = new XmlElementNode();
		clone.tag = tag.clone();
		// The cloned tag still points at this element until it is re-pointed here. Name space
		// lookups made through the clone depend on this step.
		clone.tag.setElement(clone);
		
		XmlNode child;
		if (children != null) {
			Iterator<XmlNode> iterator = children.iterator();
			clone.children = new XmlNodeList();
			while (iterator.hasNext()) {
				child = iterator.next();
				// Children are shared, not copied, and each one is re-parented to the clone. After
				// this the original still lists them, but their parent is the clone.
				clone.children.add(child);
				child.setParent(clone);
			}
		}
		
		// Add namespaces.
		Map<String,String> namespaces = getNamespaces();
		for (String prefix  : namespaces.keySet()) {
			clone.addNamespace(prefix, namespaces.get(prefix));
		}
		
		return clone;
	}
	
	/**
	 * Internal class for serializing this node to a byte array.
	 */
	private class XmlOutputBuffer extends ByteArrayOutputStream {

		public synchronized byte[] toByteArray() {
			// This returns the internal buffer without copying it, so its length is the buffer's
			// capacity, not the number of bytes written.
			return buf;
		}
		
		public byte[] toBytes(boolean copyUsedBytes) {
			if (!copyUsedBytes) {
				return toByteArray();
			}
			else {
				byte[] bytes = new byte[this.count];
				System.arraycopy(buf, 0, bytes, 0, this.count);
				return bytes;
			}
		}
	}
}
