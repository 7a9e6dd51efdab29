package iitb.shared;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLConfigs {
	/** parses an XML config and returns its root element */
	public static Element load(Reader reader) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(reader)).getDocumentElement();
	}
	public static int getElementAttributeInt(Element elem, String name) {
		// An absent or non-numeric attribute throws NumberFormatException.
		return Integer.parseInt(elem.getAttribute(name).trim());
	}
	/** the attribute's true/false value, or defaultValue where it is absent or empty */
	public static boolean getElementAttributeBoolean(Element elem, String name, boolean defaultValue) {
		String val = elem.getAttribute(name).trim();
		// Boolean.parseBoolean ignores case, and any value other than true reads as false.
		return val.length() == 0 ? defaultValue : Boolean.parseBoolean(val);
	}
}
