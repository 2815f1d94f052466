package welroren.secsignerext;

/**
 * This is the base class of all XML nodes.
 * It holds references to its parent node and to this node's child nodes.
 */
public abstract class XmlNode {

	protected XmlNodeList children;
	
	/**
	 * reference to the parent node.
	 */
	private XmlParentNode parent;
	
	/**
	 * Get the parent of this Node in the XML tree of the parsed XML
	 * document.
	 * @return the parent node of this node.
	 */
	public XmlParentNode getParent() {
		return parent;
	}
	
	/**
	 * Set the parent of this Node in the XML tree of the parsed XML
	 * document.
	 * @param parent The parent node of this node.
	 */
	public void setParent(XmlParentNode parent) {
		this.parent = parent;
	}
	
	/**
	 * Get the namespace that is mapped to a given namespace prefix.
	 * @param prefix Prefix to be matched.
	 * @return String namespace that is explicitly set or inherited from a parent.
	 * Returns null if the prefix could not be resolved.
	 */
	public String resolveNamespace(String prefix) {
		// Throws NullPointerException on a node that has no parent.
		return getParent().resolveNamespace(prefix);
	}
}
