/*
 * Abstract base for producing HTML strings for a row; the constructor ignores its configuration
 * element.
 */
package iitb.shared.repository.fixedLengthRecords;

import org.w3c.dom.Element;

public abstract class InstanceHTML {

	public InstanceHTML(Element params) {
	}
	
	public abstract String[] getHTML(String row) throws Exception;
}
