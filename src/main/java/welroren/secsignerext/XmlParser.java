package welroren.secsignerext;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import welroren.secsignersigg.Log;

/**
 * This class parses an XML document into a tree of XmlElementNode objects.
 * The tree can be traversed recursively, and re-serialized if required
 * for example when computing signature values.
 */
public class XmlParser {
	
	/**
	 * The parser is used through its static methods.
	 */
	protected XmlParser() {
	}
	
	/**
	 * Parse the given XML and return its root for re-serializing it. 
	 * @param xmlData XML document data to be parsed.
	 * @param encoding character encoding to use for decoding the data.
	 * @return XML element at the root of the document.
	 * @throws ParseException
	 */
	public static XmlElementNode parse(byte[] xmlData, String encoding) 
	throws ParseException {
		if (xmlData == null)
			throw new ParseException("Cannot decode XML, because XML data is null.", 0);
		if (encoding == null)
			encoding = "UTF-8";
		return parseDecoded(XmlUtil.decodeBytes(xmlData, encoding), xmlData, encoding, true);
	}
	
	/**
	 * Parse the given UTF-8 encoded XML and return its root that allows re-serializing
	 * its later parts, such as element or XML signature values.
	 * @param xmlData XML document data to be parsed. Encoding is assumed to be UTF-8.
	 * @return root element of the XML document.
	 * @throws ParseException
	 */
	public static XmlElementNode parseBytes(byte[] xmlData) 
	throws ParseException {
		return parse(xmlData, "UTF-8");
	}

	/**
	 * Helper method for parse() and its recursive calls as well.
	 * @param xmlContent decoded XML document data to be parsed.
	 * @param checkEncoding false if the encoding should not be checked.
	 * This can be used to avoid repeated checks of the encoding
	 * after an inconsistent decoding.
	 * @return root element of the XML document.
	 * @throws ParseException
	 */
	public static XmlElementNode parseDecoded(String xmlContent, byte[] xmlData, String encoding, boolean checkEncoding) 
	throws ParseException {
		int len;
		char ch;
		int xmlTagStartIdx;
		int xmlTagEndIdx;
		int nextIndex;
		int rangeStart;
		int rangeEnd;
		int excludeStart;
		int excludeEnd;
		String xmlDeclaration;
		String xmlTag;
		XmlTag newTag;
		XmlElementNode current;
		XmlElementNode root;
		XmlElementNode newElement;
		XmlElementStack stack;
		boolean inData;
		String content;
		String declaredEncoding;
		
		declaredEncoding = "UTF-8";
		nextIndex = 0;

		// Parse the XML declaration, if present. Its name ends at white space or '?', unlike that
		// of a processing instruction such as <?xml-stylesheet?>, which the tag loop skips.
		xmlTagStartIdx = xmlContent.indexOf("<?xml");
		if (0 <= xmlTagStartIdx && (xmlTagStartIdx + 5 == xmlContent.length()
				|| Character.isWhitespace(xmlContent.charAt(xmlTagStartIdx + 5))
				|| xmlContent.charAt(xmlTagStartIdx + 5) == '?')) {
			xmlTagEndIdx = xmlContent.indexOf("?>", xmlTagStartIdx);
			if (0 <= xmlTagEndIdx) {
				xmlDeclaration = xmlContent.substring(xmlTagStartIdx + 2, xmlTagEndIdx);
				newTag = new XmlTag(xmlDeclaration);
				if (!newTag.getLocalName().equals("xml")) {
					throw new ParseException("Invalid XML start line: " + xmlDeclaration, 0);
				}
				// Only version 1.0 is accepted. A declaration without an encoding leaves
				// declaredEncoding null, which skips the re-decode below.
				if (!"1.0".equals(newTag.getAttribute("version"))) {
					throw new ParseException("Unsupported XML version: " + xmlDeclaration, 0);
				}
				declaredEncoding = newTag.getAttribute("encoding");
				nextIndex = xmlTagEndIdx + 2;
			}
			else {
				throw new ParseException("End of XML version tag not found", 0);
			}
		}
		
		// Decode again with the correct encoding, if the given encoding was
		// different from the one indicated in the XML declaration.
		if (checkEncoding && null != declaredEncoding) {
			// Because a null encoding becomes "<unknown>", it never matches, so any declared
			// encoding forces a second decode.
			if (null == encoding) {
				Log.warning("Unknown which character set 'null' was used to decode the XML document. " +
						"Will decode it again if its encoding '" + declaredEncoding + "' is specified within the document.");
				encoding = "<unknown>";
			}
			
			if (!encoding.equalsIgnoreCase(declaredEncoding)) {
				if (null == xmlData) {
					throw new ParseException("XML decoded with wrong character set (" + encoding + " instead of " +
									declaredEncoding + "), but original byte array is missing.", 0);
				}
				else {
					try {
						// The new call decodes with the declared charset, so the encodings match
						// there and the recursion stops after one step.
						return parseDecoded(new String(xmlData, declaredEncoding), xmlData, declaredEncoding, checkEncoding);
					}
					catch (UnsupportedEncodingException e) {
						throw new ParseException("Unknown XML encoding " + 
								declaredEncoding + ": " + e, 0);
					}
				}
			}
		}
		
		len = xmlContent.length();

		// Parse the tags.
		inData = false;
		rangeStart = 0;
		rangeEnd = 0;
		excludeStart = -1;
		excludeEnd = -1;
		current = null;
		stack = new XmlElementStack();
		root = null;
		
		// Parsing starts after the declaration. Text is only collected while an element is open,
		// so whitespace before the root is dropped.
		for (int idx = nextIndex; idx < len;) {
			
			// Skip everything until the next '<'.
			ch = xmlContent.charAt(idx++);
			if (ch != '<') {
				if (!inData && stack.size() > 0) {
					inData = true;
					rangeStart = idx - 1;
				}
				continue;
			}
			
			// Find the whole tag.
			ch = xmlContent.charAt(idx++);
			
			// Closing tag.
			if (ch == '/') {
				
				// Process text node, if in data.
				if (inData) {
					inData = false;
					// rangeEnd points at the '<' of the closing tag. excludeStart/End skip the
					// last comment seen, so only one comment per text run is removed.
					rangeEnd = idx - 2;
					StringBuilder textBuilder = new StringBuilder(idx + 2 - rangeStart);
					for (int i=rangeStart; i<rangeEnd; i++) {
						if (excludeStart == i) {
							i = excludeEnd;
							if (i >= rangeEnd) break;
						}
						ch = xmlContent.charAt(i);
						if (ch == '\r') {
							// Normalizes a CR, or a CRLF pair, to a single LF in the text content.
							textBuilder.append('\n');
							if (i + 1 < rangeEnd && xmlContent.charAt(i + 1) == '\n') i++;
							continue;
						}
						textBuilder.append(ch);
					}
					content = textBuilder.toString();
					
					current = stack.peek();  

					current.addTextNode(new XmlTextNode(content), false);
				}

				// The parser does not check that the name in a closing tag matches the element it
				// closes; it simply pops the stack.
				rangeStart = idx;
				
				// Skip to the next '>'.
				while (xmlContent.charAt(idx++) != '>');
				rangeEnd = idx - 1;

				current = stack.pop();
				if (stack.size() == 0) {
					// Parsing stops at the close of the outermost element, so anything after the
					// root is ignored.
					root = current;
					break;
				}
				continue;
			}

			// Start of a sub tag, or a comment.

			// Skip a comment, and remember its position for excluding it from text data.
			if (ch == '!' && (xmlContent.charAt(idx + 1) == '-')) {
				excludeStart = idx - 2;
				while (!(xmlContent.charAt(idx) == '-' &&
						xmlContent.charAt(idx+1) == '-' &&  
						xmlContent.charAt(idx+2) == '>')) {
					idx++;
				}
				excludeEnd = idx + 3;
				idx += 3;
				continue;
			}
			
			// Process text node, if in data.
			if (inData) {
				inData = false;
				rangeEnd = idx - 2;
				StringBuilder textBuilder = new StringBuilder(idx + 2 - rangeStart);
				for (int i=rangeStart; i<rangeEnd; i++) {
					if (excludeStart == i) {
						i = excludeEnd;
						if (i >= rangeEnd) break;
					}
					ch = xmlContent.charAt(i);
					if (ch == '\r') {
						textBuilder.append('\n');
						if (i + 1 < rangeEnd && xmlContent.charAt(i + 1) == '\n') i++;
						continue;
					}
					textBuilder.append(ch);
				}
				content = textBuilder.toString();
				current = stack.peek();
				current.addTextNode(new XmlTextNode(content), false);
				// The tests below read the character after '<' again.
				ch = xmlContent.charAt(idx - 1);
			}
			
			// Find the end ">" of the tag.
			rangeStart = idx - 1;
			while (xmlContent.charAt(idx++) != '>');
			rangeEnd = idx - 1;

			// If the tag is a CDATA tag, add the data as a non-escaping XML tag, and continue.
			if (ch == '!') {
				xmlTag = xmlContent.substring(rangeStart - 1, idx);
				if (xmlTag.startsWith("<![CDATA[")) {
					if (!xmlTag.endsWith("]]>")) {
						// The tag scan stopped at the first '>', which may lie inside the CDATA,
						// so the real "]]>" is searched for here. The text between "<![CDATA[" (9
						// characters) and "]]>" is stored as it is.
						nextIndex = xmlContent.indexOf("]]>", idx);
						xmlTag = xmlContent.substring(rangeStart - 1, nextIndex + 3);
						idx = nextIndex + 3;							
					}
					current = stack.peek();
					current.addTextNode(new XmlCDataNode(xmlTag.substring(9, xmlTag.length() - 3)), false);
				}
				// Continue with the next tag.
				continue;
			}
			
			// Skip processing instructions.
			if (ch == '?') {
				continue;
			}

			// Content of the start tag without the enclosing brackets.
			xmlTag = xmlContent.substring(rangeStart, rangeEnd);
			
			// Create a new current element, and append it as a child
			// to the previous current element if the other one exists.
			newTag = new XmlTag(xmlTag);
			newElement = new XmlElementNode(newTag);
			if (stack.size() > 0) {
				current = stack.peek();
				// Children are appended without a check so that the document order is kept
				// exactly.
				current.addChildWithoutCheck(newElement);
			}

			// If the new tag is an empty element, keep the same current.
			// If this tag may have child elements, set is as the new current.
			if (!newTag.isEmptyElement() && !newTag.isProcessingInstruction()) {
				// Self-closing tags are never pushed, so they get no closing-tag pop.
				stack.push(newElement);
				current = newElement;
			}
			else if (stack.size() == 0) {
				// A self-closing root ends the document.
				root = newElement;
				break;
			}
		}
		stack.release();

		if (root == null)
			throw new ParseException("Root element could not be found in xml document.", 0);
		// The synthetic root parent lets getParent() be non-null at the top, and stops namespace
		// recursion there.
		root.setParent(new XmlRootParent(root));
		return root;
	}
	
}
