/*
 * A stand-in for an ALM server, for tries and tests: not the real server. It keeps in memory what
 * it is sent and answers the REST contract of shared/alm-rest.md (sign-in and sessions, entities,
 * run steps, attachments, check-out and check-in, locks and customization), starting from a seed.
 * Start: java stubs/almstub/AlmServer.java 8181 stubs/almstub/seed.xml
 */
package almstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlmServer implements HttpHandler {

	/** Whether tests are version-controlled, set from the seed */
	public boolean versionControl;
	private String user, password, domain, project;
	/** Entity type to its <Field Name Label/> elements, from the seed */
	private Map<String, String> customFields = new HashMap<String, String>();
	/** Entity type to its entities by id */
	private Map<String, Map<Integer, Map<String, String>>> entities = new HashMap<String, Map<Integer, Map<String, String>>>();
	private Set<String> sessions = new HashSet<String>();
	private Set<String> lockedTests = new HashSet<String>();
	private HttpServer server;

	public static void main(String[] args) throws Exception {
		AlmServer alm = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Stand-in ALM server at http://localhost:" + alm.getPort() + "/qcbin");
	}

	/**
	 * Loads the seed and serves on the loopback address. Port 0 takes a free port.
	 */
	public static AlmServer start(int port, String seedPath) throws Exception {
		AlmServer alm = new AlmServer();
		Element seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(seedPath)).getDocumentElement();
		alm.user = seed.getAttribute("user");
		alm.password = seed.getAttribute("password");
		alm.domain = seed.getAttribute("domain");
		alm.project = seed.getAttribute("project");
		alm.versionControl = Boolean.parseBoolean(seed.getAttribute("versionControl"));
		NodeList customizations = seed.getElementsByTagName("Customization");
		for (int i = 0; i < customizations.getLength(); i++) {
			Element customization = (Element) customizations.item(i);
			StringBuilder fields = new StringBuilder();
			NodeList fieldNodes = customization.getElementsByTagName("Field");
			for (int j = 0; j < fieldNodes.getLength(); j++) {
				Element field = (Element) fieldNodes.item(j);
				fields.append("<Field Name=\"").append(escape(field.getAttribute("Name"))).append("\" Label=\"")
						.append(escape(field.getAttribute("Label"))).append("\"/>");
			}
			alm.customFields.put(customization.getAttribute("entity"), fields.toString());
		}
		NodeList seedEntities = seed.getElementsByTagName("Entity");
		for (int i = 0; i < seedEntities.getLength(); i++)
			alm.create(((Element) seedEntities.item(i)).getAttribute("Type"), readFields((Element) seedEntities.item(i)));

		alm.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		alm.server.createContext("/", alm);
		alm.server.start();
		return alm;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The stored entities of a type whose fields equal every condition, in the order of their ids
	 */
	public synchronized List<Map<String, String>> find(String type, Map<String, String> conditions) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> entity : table(type).values()) {
			boolean matches = true;
			for (Map.Entry<String, String> condition : conditions.entrySet())
				matches &= condition.getValue().equals(entity.get(condition.getKey()));
			if (matches)
				found.add(entity);
		}
		return found;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			// A request through a proxy names the whole URL; the path is read the same way
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				if (path.startsWith("/qcbin/"))
					route(exchange, exchange.getRequestMethod(), path.substring("/qcbin/".length()).split("/"), body);
				else
					send(exchange, 404, null);
			}
		} catch (Exception e) {
			send(exchange, 500, String.valueOf(e));
		}
	}

	private void route(HttpExchange exchange, String method, String[] p, byte[] body) throws Exception {
		String path = String.join("/", p);
		if (path.equals("authentication-point/authenticate")) {
			String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, null);
				return;
			}
			String token = UUID.randomUUID().toString();
			// Tokens stay valid until logout and never time out, unlike sessions on the real
			// server.
			sessions.add(token);
			exchange.getResponseHeaders().add("Set-Cookie", "LWSSO_COOKIE_KEY=" + token + "; Path=/");
			send(exchange, 200, null);
			return;
		}
		String token = cookie(exchange, "LWSSO_COOKIE_KEY");
		if (path.equals("authentication-point/logout")) {
			sessions.remove(token);
			send(exchange, 200, null);
			return;
		}
		if (!sessions.contains(token)) {
			send(exchange, 401, null);
			return;
		}
		if (path.equals("rest/site-session")) {
			exchange.getResponseHeaders().add("Set-Cookie", "QCSession=" + UUID.randomUUID() + "; Path=/");
			send(exchange, 200, null);
			return;
		}
		// rest/domains/{domain}/projects/{project}/...
		if (p.length < 6 || !p[0].equals("rest") || !p[1].equals("domains") || !p[2].equals(domain)
				|| !p[3].equals("projects") || !p[4].equals(project)) {
			send(exchange, 404, null);
			return;
		}
		if (p[5].equals("customization")) {
			if (p.length == 8 && p[6].equals("entities") && method.equals("GET"))
				send(exchange, 200, "<EntityResourceDescriptor><Name>" + escape(p[7]) + "</Name><Label>" + escape(p[7])
						+ "</Label><SupportsVC>" + (versionControl && p[7].equals("test")) + "</SupportsVC></EntityResourceDescriptor>");
			else if (p.length == 9 && p[6].equals("entities") && p[8].equals("fields") && method.equals("GET"))
				send(exchange, 200, "<Fields>" + customFields.getOrDefault(p[7], "") + "</Fields>");
			else
				send(exchange, 404, null);
			return;
		}
		String type = p[5].substring(0, p[5].length() - 1);
		if (p.length == 6) {
			if (method.equals("GET"))
				sendEntities(exchange, type, find(type, queryConditions(exchange.getRequestURI().getRawQuery())));
			else if (method.equals("POST"))
				createFromBody(exchange, type, body, new HashMap<String, String>());
			else
				send(exchange, 405, null);
			return;
		}
		Map<String, String> entity = table(type).get(Integer.valueOf(p[6]));
		if (entity == null) {
			send(exchange, 404, null);
			return;
		}
		String sub = String.join("/", Arrays.copyOfRange(p, 7, p.length));
		if (sub.equals("") && method.equals("GET")) {
			send(exchange, 200, entityXml(type, entity));
		} else if (sub.equals("") && method.equals("PUT")) {
			Map<String, String> fields = readFields(parse(body));
			fields.remove("id");
			entity.putAll(fields);
			send(exchange, 200, entityXml(type, entity));
		} else if (sub.equals("run-steps") && type.equals("run") && method.equals("POST")) {
			Map<String, String> fixed = new HashMap<String, String>();
			fixed.put("parent-id", p[6]);
			createFromBody(exchange, "run-step", body, fixed);
		} else if (sub.equals("attachments") && method.equals("POST")) {
			// Only the Slug name and the body length are kept, never the bytes, so the content
			// cannot be read back, unlike the real server, which stores the file.
			Map<String, String> attachment = new LinkedHashMap<String, String>();
			attachment.put("name", exchange.getRequestHeaders().getFirst("Slug"));
			attachment.put("parent-type", type);
			attachment.put("parent-id", p[6]);
			attachment.put("file-size", Integer.toString(body.length));
			send(exchange, 201, entityXml("attachment", create("attachment", attachment)));
		} else if (type.equals("test") && sub.equals("versions/check-out") && method.equals("POST")
				&& parse(body).getTagName().equals("CheckOutParameters")) {
			if (changeState(exchange, "Checked_Out".equals(entity.get("vc-status")))) {
				entity.put("vc-status", "Checked_Out");
				send(exchange, 200, entityXml(type, entity));
			}
		} else if (type.equals("test") && sub.equals("versions/check-in") && method.equals("POST")
				&& parse(body).getTagName().equals("CheckInParameters")) {
			if (changeState(exchange, !"Checked_Out".equals(entity.get("vc-status")))) {
				entity.put("vc-status", "Checked_In");
				send(exchange, 200, null);
			}
		} else if (type.equals("test") && sub.equals("lock") && method.equals("POST")) {
			if (changeState(exchange, !lockedTests.add(p[6])))
				send(exchange, 200, entityXml(type, entity));
		} else if (type.equals("test") && sub.equals("lock") && method.equals("DELETE")) {
			if (changeState(exchange, !lockedTests.remove(p[6])))
				send(exchange, 200, null);
		} else {
			send(exchange, 400, null);
		}
	}

	/**
	 * Refuses with 409 when the test is already in the state asked for
	 */
	private boolean changeState(HttpExchange exchange, boolean refused) throws IOException {
		if (refused)
			send(exchange, 409, null);
		return !refused;
	}

	private void createFromBody(HttpExchange exchange, String type, byte[] body, Map<String, String> fixed) throws Exception {
		Element entity = parse(body);
		if (!entity.getTagName().equals("Entity") || !entity.getAttribute("Type").equals(type)) {
			send(exchange, 400, null);
			return;
		}
		Map<String, String> fields = readFields(entity);
		fields.remove("id");
		fields.putAll(fixed);
		Map<String, String> created = create(type, fields);
		if (type.equals("run"))
			createRunSteps(created);
		send(exchange, 201, entityXml(type, created));
	}

	/**
	 * A new run gets one run step for each design step of its test, in step-order, not yet run
	 */
	private void createRunSteps(Map<String, String> run) {
		Map<String, String> ofTest = new HashMap<String, String>();
		ofTest.put("parent-id", run.getOrDefault("test-id", ""));
		List<Map<String, String>> designSteps = find("design-step", ofTest);
		designSteps.sort(Comparator.comparingInt(step -> Integer.parseInt(step.get("step-order"))));
		for (Map<String, String> designStep : designSteps) {
			Map<String, String> runStep = new LinkedHashMap<String, String>();
			runStep.put("parent-id", run.get("id"));
			for (String field : new String[] { "name", "description", "expected", "step-order" })
				runStep.put(field, designStep.getOrDefault(field, ""));
			runStep.put("status", "No Run");
			create("run-step", runStep);
		}
	}

	/**
	 * Stores the entity under its own id, or else under the largest id of its type plus one
	 */
	private Map<String, String> create(String type, Map<String, String> fields) {
		Map<Integer, Map<String, String>> stored = table(type);
		int id = 1;
		for (int existing : stored.keySet())
			id = Math.max(id, existing + 1);
		if (fields.containsKey("id"))
			id = Integer.parseInt(fields.get("id"));
		Map<String, String> entity = new LinkedHashMap<String, String>();
		entity.put("id", Integer.toString(id));
		entity.putAll(fields);
		stored.put(id, entity);
		return entity;
	}

	private Map<Integer, Map<String, String>> table(String type) {
		return entities.computeIfAbsent(type, t -> new TreeMap<Integer, Map<String, String>>());
	}

	/**
	 * For example, query={name['My Set'];parent-id[2]} gives {name=My Set, parent-id=2}. The query
	 * is decoded once.
	 */
	private static Map<String, String> queryConditions(String rawQuery) {
		Map<String, String> conditions = new HashMap<String, String>();
		if (rawQuery == null)
			return conditions;
		// Only the query parameter is read, so page-size, start-index and fields are ignored and
		// every match is returned at once, whereas the real ALM server pages its results. Each
		// condition is kept as one literal value, so an operator or wildcard, as in id[>5] or
		// name['Set*'], is matched as the text ">5" or "Set*" instead of being evaluated as the
		// real server does.
		for (String param : rawQuery.split("&")) {
			if (!param.startsWith("query="))
				continue;
			String query = URLDecoder.decode(param.substring(6).replace("+", "%2B"), StandardCharsets.UTF_8);
			Matcher condition = Pattern.compile("([\\w.-]+)\\[(?:'([^']*)'|([^\\]]*))\\]").matcher(query);
			while (condition.find())
				conditions.put(condition.group(1), condition.group(2) != null ? condition.group(2) : condition.group(3));
		}
		return conditions;
	}

	private static String cookie(HttpExchange exchange, String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String cookie : header.split(";")) {
					String[] pair = cookie.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(name))
						return pair[1];
				}
			}
		}
		return "";
	}

	private static Element parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	private static Map<String, String> readFields(Element entity) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		NodeList fieldNodes = entity.getElementsByTagName("Field");
		for (int i = 0; i < fieldNodes.getLength(); i++) {
			Element field = (Element) fieldNodes.item(i);
			NodeList values = field.getElementsByTagName("Value");
			fields.put(field.getAttribute("Name"), values.getLength() > 0 ? values.item(0).getTextContent() : "");
		}
		return fields;
	}

	private static String entityXml(String type, Map<String, String> entity) {
		StringBuilder xml = new StringBuilder("<Entity Type=\"").append(escape(type)).append("\"><Fields>");
		for (Map.Entry<String, String> field : entity.entrySet())
			xml.append("<Field Name=\"").append(escape(field.getKey())).append("\"><Value>").append(escape(field.getValue()))
					.append("</Value></Field>");
		return xml.append("</Fields></Entity>").toString();
	}

	private static void sendEntities(HttpExchange exchange, String type, List<Map<String, String>> found) throws IOException {
		StringBuilder xml = new StringBuilder("<Entities TotalResults=\"").append(found.size()).append("\">");
		for (Map<String, String> entity : found)
			xml.append(entityXml(type, entity));
		send(exchange, 200, xml.append("</Entities>").toString());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (body != null)
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
