/*
 * Builds the XML request bodies as plain strings: an Entity with one Field and Value per map
 * entry, and the check-out and check-in parameter documents. Each text placed in an attribute or
 * between tags goes through escape, while the version number and the override flag are written as
 * Java prints them.
 */
package infrastructure;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the XML bodies sent to the ALM server.
 */
public class EntityXMLCreator {

	/**
	 * For example, ("run", {status=Passed}) gives <Entity Type="run"><Fields><Field
	 * Name="status"><Value>Passed</Value></Field></Fields></Entity>
	 */
	public static String createEntityXML(String entityType, HashMap<String, String> fields) {
		StringBuilder xml = new StringBuilder("<Entity Type=\"").append(escape(entityType)).append("\"><Fields>");
		for (Map.Entry<String, String> field : fields.entrySet())
			xml.append("<Field Name=\"").append(escape(field.getKey())).append("\"><Value>")
					.append(escape(field.getValue())).append("</Value></Field>");
		return xml.append("</Fields></Entity>").toString();
	}

	public static String createCheckOutXML(String comment, long version) {
		return "<CheckOutParameters><Comment>" + escape(comment) + "</Comment><Version>" + version
				+ "</Version></CheckOutParameters>";
	}

	public static String createCheckInXML(String comment, boolean overrideLastVersion) {
		return "<CheckInParameters><Comment>" + escape(comment) + "</Comment><OverrideLastVersion>"
				+ overrideLastVersion + "</OverrideLastVersion></CheckInParameters>";
	}

	/**
	 * Replaces & first, so the &amp; added here is not re-escaped when <, > and the double quote
	 * are replaced; a null text throws NullPointerException, so a null field value cannot be sent.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
