package infrastructure;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML answers of the ALM server into maps.
 */
public class EntityParser {

	/**
	 * Reads an Entity or the Entities of a collection
	 * 
	 * @return map of each entity's id to its field names and values ("" for a field with no
	 *         value), in the order of the document. Empty when there are no entities.
	 */
	public static HashMap<String, HashMap<String, String>> parseEntityXML(String xml, String entityType) throws Exception {
		HashMap<String, HashMap<String, String>> entities = new LinkedHashMap<String, HashMap<String, String>>();
		NodeList entityNodes = parse(xml).getElementsByTagName("Entity");
		for (int i = 0; i < entityNodes.getLength(); i++) {
			HashMap<String, String> fields = new LinkedHashMap<String, String>();
			NodeList fieldNodes = ((Element) entityNodes.item(i)).getElementsByTagName("Field");
			for (int j = 0; j < fieldNodes.getLength(); j++) {
				Element field = (Element) fieldNodes.item(j);
				NodeList values = field.getElementsByTagName("Value");
				fields.put(field.getAttribute("Name"), values.getLength() > 0 ? values.item(0).getTextContent() : "");
			}
			entities.put(fields.get("id"), fields);
		}
		return entities;
	}

	/**
	 * Reads the entity that a POST or PUT returns, in the same shape as parseEntityXML
	 */
	public static HashMap<String, HashMap<String, String>> parsePostedEntityXML(String xml, String entityType) throws Exception {
		return parseEntityXML(xml, entityType);
	}

	/**
	 * @return map of each field's label to its name
	 */
	public static HashMap<String, String> parseFieldXML(String xml) throws Exception {
		HashMap<String, String> fieldMapping = new HashMap<String, String>();
		NodeList fieldNodes = parse(xml).getElementsByTagName("Field");
		for (int i = 0; i < fieldNodes.getLength(); i++) {
			Element field = (Element) fieldNodes.item(i);
			fieldMapping.put(field.getAttribute("Label"), field.getAttribute("Name"));
		}
		return fieldMapping;
	}

	/**
	 * @return true when the entity description says SupportsVC true
	 */
	public static boolean getVCEntityDesc(String xml) throws Exception {
		NodeList supportsVC = parse(xml).getElementsByTagName("SupportsVC");
		return supportsVC.getLength() > 0 && supportsVC.item(0).getTextContent().trim().equals("true");
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
