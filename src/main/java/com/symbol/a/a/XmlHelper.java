/*
 * Looks up characteristics in a provisioning DOM and reads their parms, queries, versions and
 * nested characteristics. The rewriting methods first copy the input by writing and reparsing it,
 * then rename or replace elements in the copy, so the caller's document never changes. find picks
 * the target and children limits each read to direct children, so parms of deeper characteristics
 * are never mixed in. Some rewrites return an XmlDocument and others return a String.
 */
package com.symbol.a.a;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and rewrites provisioning documents. "The characteristic" of a type is the first
 * characteristic or characteristic-error element, at any depth, whose type matches ignoring case;
 * where there is none, lists are empty, values null and documents come back unchanged. Methods
 * that rewrite work on a copy.
 */
public class XmlHelper
{
	private static final String CHARACTERISTIC = "characteristic";
	private static final String CHARACTERISTIC_ERROR = "characteristic-error";
	private static final String PARM = "parm";
	private static final String PARM_QUERY = "parm-query";

	private static Element find(XmlDocument doc, String type)
	{
		// The "*" list holds every element in document order, so an outer characteristic is found
		// before a nested one of the same type.
		NodeList elements = doc.document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element element = (Element) elements.item(i);
			// getAttribute gives "" for a missing type, so an empty type matches untyped
			// characteristics, while a null type matches nothing.
			if ((element.getTagName().equals(CHARACTERISTIC) || element.getTagName().equals(CHARACTERISTIC_ERROR))
					&& element.getAttribute("type").equalsIgnoreCase(type))
			{
				return element;
			}
		}
		return null;
	}

	/**
	 * The child elements of parent with one of the tags, in order; none where parent is null.
	 */
	private static List<Element> children(Element parent, String... tags)
	{
		List<Element> found = new ArrayList<Element>();
		// A null parent means the loop never runs, which gives the empty list that find's misses
		// need.
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Only direct children are checked, never deeper descendants.
			if ((node instanceof Element) && Arrays.asList(tags).contains(((Element) node).getTagName()))
			{
				found.add((Element) node);
			}
		}
		return found;
	}

	private static String[] attributes(List<Element> elements, String attribute)
	{
		String[] values = new String[elements.size()];
		for (int i = 0; i < values.length; i++)
		{
			// A missing attribute gives "", not null, so the array holds no nulls.
			values[i] = elements.get(i).getAttribute(attribute);
		}
		return values;
	}

	private static Element rename(Element element, String tag)
	{
		// renameNode may return a new node that takes the old one's place, so callers must set
		// attributes on the returned element.
		return (Element) element.getOwnerDocument().renameNode(element, null, tag);
	}

	/**
	 * The types of the top-level characteristics.
	 */
	public static String[] getCharacteristicTypes(XmlDocument doc)
	{
		// Only direct children of the root count, so nested characteristics are left out.
		return attributes(children(doc.document.getDocumentElement(), CHARACTERISTIC), "type");
	}

	/**
	 * The names of the characteristic's parms.
	 */
	public static String[] getParmNames(XmlDocument doc, String type)
	{
		return attributes(children(find(doc, type), PARM), "name");
	}

	/**
	 * The names of the characteristic's parm-queries.
	 */
	public static String[] getParmQueryNames(XmlDocument doc, String type)
	{
		return attributes(children(find(doc, type), PARM_QUERY), "name");
	}

	/**
	 * The value of the characteristic's parm, "" where it has none, null where there is no such parm.
	 */
	public static String getParmValue(XmlDocument doc, String type, String name)
	{
		for (Element parm : children(find(doc, type), PARM))
		{
			// If several parms share a name, the first one wins; a null name matches none.
			if (parm.getAttribute("name").equals(name))
			{
				return parm.getAttribute("value");
			}
		}
		return null;
	}

	/**
	 * The characteristic's version, null where it has none.
	 */
	public static String getVersion(XmlDocument doc, String type)
	{
		Element characteristic = find(doc, type);
		// hasAttribute tells a missing version (null) apart from an empty one ("").
		return (characteristic != null) && characteristic.hasAttribute("version") ? characteristic.getAttribute("version") : null;
	}

	/**
	 * The types of the characteristics nested directly in the characteristic.
	 */
	public static String[] getNestedCharacteristicTypes(XmlDocument doc, String type)
	{
		return attributes(children(find(doc, type), CHARACTERISTIC), "type");
	}

	/**
	 * The characteristics nested directly in the characteristic, each as XML.
	 */
	public static String[] getNestedCharacteristics(XmlDocument doc, String type)
	{
		List<Element> nested = children(find(doc, type), CHARACTERISTIC);
		String[] xml = new String[nested.size()];
		for (int i = 0; i < xml.length; i++)
		{
			xml[i] = XmlDocument.write(nested.get(i));
		}
		return xml;
	}

	/**
	 * The document with the characteristic turned into a characteristic-error with this desc.
	 */
	public static XmlDocument markCharacteristicError(XmlDocument doc, String type, String desc)
	{
		// The rename keeps the element's attributes and children. An existing characteristic-error
		// also matches find, and renaming it again only replaces its desc.
		XmlDocument result = new XmlDocument(doc.toString());
		Element characteristic = find(result, type);
		if (characteristic != null)
		{
			rename(characteristic, CHARACTERISTIC_ERROR).setAttribute("desc", desc);
		}
		return result;
	}

	/**
	 * The document with the characteristic's parm or parm-query turned into a parm-error.
	 */
	public static String markParmError(XmlDocument doc, String type, String name, String value, String desc)
	{
		XmlDocument result = new XmlDocument(doc.toString());
		// A parm and a parm-query are searched together in order, so the first element with the
		// name is the one marked.
		for (Element parm : children(find(result, type), PARM, PARM_QUERY))
		{
			if (parm.getAttribute("name").equals(name))
			{
				Element error = rename(parm, "parm-error");
				error.setAttribute("value", value);
				error.setAttribute("desc", desc);
				break;
			}
		}
		return result.toString();
	}

	/**
	 * The document with its nested characteristic of this type replaced by part's.
	 */
	public static XmlDocument replaceNestedCharacteristic(XmlDocument doc, String type, XmlDocument part)
	{
		XmlDocument result = new XmlDocument(doc.toString());
		Element nested = find(result, type);
		// The replacement is looked up anywhere in part. importNode makes a deep copy owned by
		// result, because a node cannot move between documents.
		Element replacement = find(part, type);
		if ((nested != null) && (replacement != null))
		{
			nested.getParentNode().replaceChild(result.document.importNode(replacement, true), nested);
		}
		return result;
	}

	/**
	 * The document with each parm-query names[k] answered as a parm with value values[k]; one whose
	 * answer is null is left alone.
	 */
	public static String answerQueries(XmlDocument doc, String[] names, String[] values)
	{
		XmlDocument result = new XmlDocument(doc.toString());
		// The list is live, so a query renamed to parm drops out of it. The break right after the
		// rename stops the loop from using indices that have shifted.
		NodeList queries = result.document.getElementsByTagName(PARM_QUERY);
		for (int k = 0; k < names.length; k++)
		{
			// values must be at least as long as names. With names {"A","A"} and two parm-queries
			// named A, the first pass answers the first query, it leaves the list, and the second
			// pass answers the other.
			for (int i = 0; (values[k] != null) && (i < queries.getLength()); i++)
			{
				Element query = (Element) queries.item(i);
				if (query.getAttribute("name").equals(names[k]))
				{
					rename(query, PARM).setAttribute("value", values[k]);
					break;
				}
			}
		}
		return result.toString();
	}

	/**
	 * The document with the characteristic's version set.
	 */
	public static XmlDocument setVersion(XmlDocument doc, String type, String version)
	{
		XmlDocument result = new XmlDocument(doc.toString());
		Element characteristic = find(result, type);
		if (characteristic != null)
		{
			// An existing version is overwritten.
			characteristic.setAttribute("version", version);
		}
		return result;
	}
}
