/*
 * Serves as the parent of a parsed root element, sending prefix lookups back to that root and
 * adding no namespaces.
 */
package welroren.secsignerext;

import java.util.TreeMap;

public class XmlRootParent extends XmlParentNode {

	private XmlElementNode owner;
	
	public XmlRootParent(XmlElementNode owner) {
		this.owner = owner;
	}
	
	public String resolveNamespace(String prefix) {
		return owner.resolveNamespace(prefix);
	}

	public TreeMap<String, String> getNamespaces() {
		// Null makes the root element's getNamespaces inherit nothing.
		return null;
	}

}
