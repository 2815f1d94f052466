/*
 * Parses XML bytes into an XmlElementNode tree and checks names, namespace resolution, attributes,
 * text, CDATA and comments, and the two serializations toXmlString and serializeToString. Further
 * cases build trees by hand, refuse malformed input, reject ambiguous getChild matches and check
 * what clone copies and what it shares.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class XmlParserTest {

	private static XmlElementNode parse(String xml) throws ParseException {
		return XmlParser.parse(xml.getBytes(StandardCharsets.UTF_8), "UTF-8");
	}

	@Test
	void parsesReadsAndSerializesADocument() throws Exception {
		String body = "<doc xmlns=\"urn:d\" xmlns:p=\"urn:p\" z=\"1\" a='x &amp; y'>"
				+ "<p:item id=\"7\">Gr\u00fc\u00dfe &lt;3</p:item><!-- note -->"
				+ "<data><![CDATA[<raw> & ]]></data><empty/></doc>";
		// The declaration says ISO-8859-1 while the caller passes UTF-8; the umlaut text below
		// reads correctly only if the declared encoding wins.
		byte[] latin1 = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n" + body)
				.getBytes(StandardCharsets.ISO_8859_1);
		XmlElementNode root = XmlParser.parse(latin1, "UTF-8");

		assertEquals("doc", root.getLocalName());
		assertEquals("urn:d", root.resolveNamespace(""));
		// Attribute values keep their entity references, while element text, checked below, has
		// them resolved.
		assertEquals("x &amp; y", root.getAttribute("a"));
		XmlElementNode item = root.getChild("p", "item");
		assertEquals("urn:p", item.resolveNamespace("p"));
		assertEquals("7", item.getAttribute("id"));
		assertEquals("Gr\u00fc\u00dfe <3", item.getTrimmedText());
		assertEquals("<raw> & ", root.getChild(null, "data").getTextNode().getText());
		// The comment is not counted: the children are item, data and empty.
		assertEquals(3, root.getChildren(null, null).length);

		// toXmlString reproduces the input apart from the comment and the quote style, keeping
		// attribute order, CDATA and escapes.
		assertEquals(body.replace("<!-- note -->", "").replace('\'', '"'), root.toXmlString());
		// This form sorts the attributes (a before z), writes CDATA content escaped and writes an
		// empty element as a start and end tag.
		assertEquals("<doc xmlns=\"urn:d\" xmlns:p=\"urn:p\" a=\"x &amp; y\" z=\"1\">"
				+ "<p:item id=\"7\">Gr\u00fc\u00dfe &lt;3</p:item>"
				+ "<data>&lt;raw&gt; &amp; </data><empty></empty></doc>",
				root.serializeToString(null, new HashMap<String, String>(), 2));
	}

	@Test
	void buildsAndSerializesATree() throws Exception {
		XmlElementNode root = new XmlElementNode("s", "Envelope");
		root.addNamespace("s", "urn:s");
		XmlElementNode child = new XmlElementNode("s", "Body");
		child.setAttribute("id", "b1");
		child.addText(new XmlTextNode("a<b", true));
		root.addChild(child);
		assertEquals("<s:Envelope xmlns:s=\"urn:s\"><s:Body id=\"b1\">a&lt;b</s:Body></s:Envelope>",
				root.toXmlString());
		// "body" finds "Body", so local names match without regard to case, which is also why b
		// and B collide in getChildRefusesTwoMatches.
		assertEquals("a<b", root.getChild("s", "body").getTrimmedText());
	}

	@Test
	void keepsTextAroundCommentsCarriageReturnsAndCData() throws Exception {
		// A lone CR and a CRLF both become LF.
		assertEquals("a\nb\nc", parse("<a>a\rb\r\nc</a>").getTextNode().getText());
		assertEquals("x", parse("<a>x<!--c--></a>").getTextNode().getText());
		// Text is kept apart from element children, so only b and c are counted.
		XmlElementNode root = parse("<a>Hello!<b>x</b><c/></a>");
		assertEquals(2, root.getChildren(null, null).length);
		assertEquals("x", root.getChild(null, "b").getTrimmedText());
		root = parse("<a>t<![CDATA[xy]]></a>");
		assertEquals("<a>t<![CDATA[xy]]></a>", root.toXmlString());
		assertEquals("a", parse("<?xml version=\"1.0\"?><a/>").getLocalName());
		assertEquals("a\nb", parse("<a>a\rb<!--c--><b/></a>").getTextNode().getText());
		root = parse("<a><b/></a>");
		// Adding text to a parsed empty element turns its serialization into a start and end tag.
		root.getChild(null, "b").addText(new XmlTextNode("t", true));
		assertEquals("<a><b>t</b></a>", root.toXmlString());
	}

	@Test
	void refusesMalformedInput() {
		// Refused: version 1.1, an unclosed declaration, input without markup, an attribute
		// without a value, and an unknown charset name.
		assertThrows(ParseException.class, () -> parse("<?xml version=\"1.1\"?><a/>"));
		assertThrows(ParseException.class, () -> parse("<?xml version=\"1.0\"<a/>"));
		assertThrows(ParseException.class, () -> parse("no xml here"));
		assertThrows(ParseException.class, () -> parse("<a x></a>"));
		assertThrows(ParseException.class, () -> XmlParser.parse("<a/>".getBytes(), "NO-SUCH-CHARSET"));
	}

	@Test
	void getChildRefusesTwoMatches() throws Exception {
		XmlElementNode root = parse("<a><b/><B/><c/></a>");
		assertThrows(ParseException.class, () -> root.getChild(null, "b"));
		assertNull(root.getChild(null, "d"));
		assertEquals("c", root.getChild(null, "c").getLocalName());
	}

	@Test
	void cloneCopiesTagsAndNamespacesAndSharesChildren() throws Exception {
		// The copy gets its own attributes, since changing k leaves the original alone. It
		// resolves p even though the declaration sits on the parent, and writes xmlns:p itself. It
		// shares child c, which now names the copy as parent while a still lists the same c.
		XmlElementNode root = parse("<r xmlns:p=\"urn:p\"><p:a k=\"v\"><c/></p:a></r>");
		XmlElementNode a = root.getChild("p", "a");
		XmlElementNode copy = a.clone();
		copy.setAttribute("k", "w");
		assertEquals("v", a.getAttribute("k"));
		assertEquals("urn:p", copy.resolveNamespace("p"));
		assertSame(copy, copy.getChild(null, "c").getParent());
		assertEquals("<p:a xmlns:p=\"urn:p\" k=\"w\"><c/></p:a>", copy.toXmlString());
		assertArrayEquals(new XmlElementNode[] {copy.getChild(null, "c")}, a.getChildren(null, null));
	}
}
