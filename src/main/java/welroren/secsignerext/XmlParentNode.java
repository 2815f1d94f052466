package welroren.secsignerext;

import java.util.TreeMap;

/**
 * Base class for XML nodes that can contain sub nodes.
 */
public abstract class XmlParentNode extends XmlNode {

	/**
	 * Return all name spaces that are effective within this element.
	 * This includes name spaces defined for parent nodes as well
	 * as for this element.
	 * @return name spaces. This map includes all name space mappings,
	 * including the default one. The value of the default namespace
	 * has the empty string ("") as its key.
	 */
	public abstract TreeMap<String, String> getNamespaces();

}
