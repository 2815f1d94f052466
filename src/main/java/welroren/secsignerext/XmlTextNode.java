package welroren.secsignerext;

import java.text.ParseException;

/**
 * This class represents a text node within an XML element.
 */
public class XmlTextNode extends XmlNode {

	private String text;

	/**
	 * Create a new text node that can be added as a text or data child node 
	 * to an XML element node.
	 * @param text Contents of the text or data element stored by
	 * an XML text node.
	 * @param escape true if the text is to be converted with XmlUtil.escape() first.
	 */
	public XmlTextNode(String text, boolean escape) {
		 // The null check runs after the assignment, so with escaping turned on, XmlUtil.escape
		 // gets the null before the check does.
		 this.text = escape ? XmlUtil.escape(text) : text;
		 if (null == text) {
			 throw new NullPointerException("Text of XmlTextNode is null.");
		 }
	}
	
	/**
	 * Create a new text node that can be added as a text or data child node 
	 * to an XML element node.
	 * @param text Contents of the text or data element stored by
	 * an XML text node. 
	 */
	public XmlTextNode(String text) {
		this(text, false);
	}
	
	/**
	 * Return the text contents stored by this node.
	 * @return String representing the contents of this
	 * text node.
	 */
	public String getText() {
		return text;
	}
	
	public String getTrimmedText() {
		return (null == text) ? null : XmlUtil.unescape(text.trim());
	}
	
	/**
	 * Get the text of this text node for serialization.
	 * @param mode Serialization mode.
	 * @return Unchanged text contents.
	 * @throws ParseException 
	 */
	public String getSerializedText(int mode) throws ParseException {
		return text;
	}
	
    /**
     * Create and return a clone of this XML text node.
     */
    public Object clone()  {
    	// The copy has no parent, and the text is taken as it is, without escaping it again.
    	return new XmlTextNode(text);
    }

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return getText();
	}
}
