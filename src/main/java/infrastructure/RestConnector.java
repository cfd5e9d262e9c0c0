package infrastructure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the HTTP requests to the ALM server. One instance is shared by all callers; it keeps the
 * session cookies that the server sets and sends them back on every request.
 */
public class RestConnector {

	private static RestConnector instance = new RestConnector();
	private Map<String, String> cookies = new LinkedHashMap<String, String>();
	private String serverUrl, domain, project;
	private Proxy proxy = Proxy.NO_PROXY;

	/**
	 * This method returns the shared connector
	 */
	public static RestConnector getInstance() {
		return instance;
	}

	/**
	 * Sets the server, project and proxy of every following request
	 * 
	 * @param cookies
	 *            ,the cookies to start from
	 * @param serverUrl
	 *            ,the server's /qcbin address
	 * @param proxyHost
	 *            ,HTTP proxy host. An empty host means a direct connection
	 */
	public void init(Map<String, String> cookies, String serverUrl, String domain, String project,
			String proxyHost, int proxyPort) {
		this.cookies = new LinkedHashMap<String, String>(cookies);
		this.serverUrl = serverUrl;
		this.domain = domain;
		this.project = project;
		proxy = Proxy.NO_PROXY;
		if (proxyHost != null && proxyHost.length() > 0)
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	}

	/**
	 * For example, "rest/site-session" gives "{serverUrl}/rest/site-session"
	 */
	public String buildUrl(String path) {
		return serverUrl + "/" + path;
	}

	/**
	 * For example, "test" gives "{serverUrl}/rest/domains/{domain}/projects/{project}/tests"
	 */
	public String buildEntityCollectionUrl(String entityType) {
		return buildProjectUrl(entityType + "s");
	}

	public String buildEntityCustomizationUrl(String entityType) {
		return buildProjectUrl("customization/entities/" + entityType);
	}

	public String buildEntityCustomFieldUrl(String entityType) {
		return buildEntityCustomizationUrl(entityType) + "/fields";
	}

	private String buildProjectUrl(String path) {
		return buildUrl("rest/domains/" + domain + "/projects/" + project + "/" + path);
	}

	/**
	 * Opens the site session; the server answers with the QCSession cookie
	 */
	public void getQCSession() throws IOException {
		httpPost(buildUrl("rest/site-session"), null, null);
	}

	/**
	 * The query string is appended after "?" when it is not null. Its names are already
	 * percent-encoded by the callers, so only the characters that may not stand raw in a URI
	 * query are encoded here.
	 */
	public Response httpGet(String url, String queryString, Map<String, String> headers) throws IOException {
		if (queryString != null) {
			StringBuilder query = new StringBuilder();
			for (char c : queryString.toCharArray()) {
				if ("{}[]|\"<>\\^` ".indexOf(c) > -1)
					query.append(String.format("%%%02X", (int) c));
				else
					query.append(c);
			}
			url += "?" + query;
		}
		return doHttp("GET", url, null, headers);
	}

	/**
	 * A null data sends no body
	 */
	public Response httpPost(String url, byte[] data, Map<String, String> headers) throws IOException {
		return doHttp("POST", url, data, headers);
	}

	public Response httpPut(String url, byte[] data, Map<String, String> headers) throws IOException {
		return doHttp("PUT", url, data, headers);
	}

	public Response httpDelete(String url, Map<String, String> headers) throws IOException {
		return doHttp("DELETE", url, null, headers);
	}

	/**
	 * Sends one request with the kept cookies and keeps the cookies of the answer. Every status
	 * gives a Response; only an I/O failure throws.
	 */
	private Response doHttp(String method, String url, byte[] data, Map<String, String> headers) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
		con.setRequestMethod(method);
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet())
				con.setRequestProperty(header.getKey(), header.getValue());
		}
		if (!cookies.isEmpty()) {
			StringBuilder cookieHeader = new StringBuilder();
			for (Map.Entry<String, String> cookie : cookies.entrySet()) {
				if (cookieHeader.length() > 0)
					cookieHeader.append("; ");
				cookieHeader.append(cookie.getKey()).append("=").append(cookie.getValue());
			}
			con.setRequestProperty("Cookie", cookieHeader.toString());
		}
		if (data != null) {
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(data);
			}
		}

		int statusCode = con.getResponseCode();
		// Keep name=value of every cookie set, the part before the first ";". Header names are
		// matched ignoring case.
		for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey()))
				continue;
			for (String setCookie : header.getValue()) {
				String cookie = setCookie.split(";", 2)[0];
				int eq = cookie.indexOf('=');
				if (eq > 0)
					cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
			}
		}

		InputStream in = statusCode < 400 ? con.getInputStream() : con.getErrorStream();
		byte[] body = new byte[0];
		if (in != null) {
			try (InputStream bodyStream = in) {
				body = bodyStream.readAllBytes();
			}
		}
		return new Response(statusCode, body);
	}
}
