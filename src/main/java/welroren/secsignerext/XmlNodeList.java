package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The ordered list of the child nodes of an XML element.
 */
public class XmlNodeList {

	private ArrayList<XmlNode> nodes = new ArrayList<XmlNode>();

	/**
	 * Add a node at the end of the list, unless the list holds it already.
	 * @param node node to be added.
	 */
	public void add(XmlNode node) {
		// contains() compares with equals(), so a node already present is skipped, and each call
		// scans the whole list.
		if (!nodes.contains(node)) {
			nodes.add(node);
		}
	}

	/**
	 * Insert a node at the given position, unless the list holds it already.
	 * @param index position of the new node.
	 * @param node node to be inserted.
	 */
	public void insert(int index, XmlNode node) {
		if (!nodes.contains(node)) {
			nodes.add(index, node);
		}
	}

	/**
	 * Append a node at the end of the list without a check.
	 * @param node node to be appended.
	 */
	public void append(XmlNode node) {
		// Unlike add(), this can put the same node into the list twice.
		nodes.add(node);
	}

	public Iterator<XmlNode> iterator() {
		return nodes.iterator();
	}

	public XmlNode get(int index) {
		return nodes.get(index);
	}

	public int size() {
		return nodes.size();
	}

	public boolean contains(Object node) {
		return nodes.contains(node);
	}

	/**
	 * @return the nodes of this list, which must all be element nodes.
	 */
	public XmlElementNode[] toArray() {
		// A node that is not an XmlElementNode makes this throw ArrayStoreException.
		return nodes.toArray(new XmlElementNode[nodes.size()]);
	}
}
