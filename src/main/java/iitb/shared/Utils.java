package iitb.shared;

import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Utils {
	public static Object makeClass(Element params, String tag) throws Exception {
		return makeClass(params, null, tag);
	}
	/**
	 * Constructs the class named by the "class" attribute of the first child element of params
	 * with the given tag, passing it that element (and rand, where it takes one).
	 */
	public static Object makeClass(Element params, Random rand, String tag) throws Exception {
		Element child = null;
		// Only direct children are searched, and the first one with the tag wins.
		for (Node n = params.getFirstChild(); n != null && child == null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) child = (Element) n;
		if (child == null) throw new IllegalArgumentException("No element " + tag + " in " + params.getTagName());
		Class<?> c = Class.forName(child.getAttribute("class"));
		try {
			// The (Element, Random) constructor is tried first; rand may be null here.
			return c.getConstructor(Element.class, Random.class).newInstance(child, rand);
		} catch (NoSuchMethodException e) {
			// Falls back only when that constructor is absent; failures inside a constructor
			// propagate.
			return c.getConstructor(Element.class).newInstance(child);
		}
	}
}
