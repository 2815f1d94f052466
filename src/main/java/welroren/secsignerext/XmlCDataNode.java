package welroren.secsignerext;

/**
 * This class represents a CDATA section within an XML element.
 * Its text is kept as it stands between "&lt;![CDATA[" and "]]&gt;", without escapes.
 */
public class XmlCDataNode extends XmlTextNode {

	public XmlCDataNode(String text) {
		super(text);
	}

	/**
	 * Trims the raw text. There is nothing to unescape, because a CDATA section holds no escapes.
	 */
	public String getTrimmedText() {
		return getText().trim();
	}

	/**
	 * Get the text of this node for serialization: the CDATA section in mode 1, and the
	 * escaped text in the other modes.
	 * @param mode Serialization mode.
	 * @return serialized text.
	 */
	public String getSerializedText(int mode) {
		// Only mode 1 restores the CDATA markers. In other modes the section comes out as escaped
		// text, like any text node.
		return (mode == 1) ? "<![CDATA[" + getText() + "]]>" : XmlUtil.escape(getText());
	}

	public Object clone() {
		return new XmlCDataNode(getText());
	}
}
