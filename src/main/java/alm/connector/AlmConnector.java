package alm.connector;

import infrastructure.Response;
import infrastructure.RestConnector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in to and out of the ALM server through the shared RestConnector, which keeps the
 * session cookies in between.
 */
public class AlmConnector {

	private RestConnector conn;

	public AlmConnector() {
		conn = RestConnector.getInstance();
	}

	/**
	 * The method signs in with basic authentication
	 * 
	 * @return true if the server accepted the user and password
	 * @throws Exception
	 */
	public boolean login(String username, String password) throws Exception {
		Map<String, String> requestHeaders = new HashMap<String, String>();
		requestHeaders.put("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		Response res = conn.httpGet(conn.buildUrl("authentication-point/authenticate"), null, requestHeaders);
		return res.getStatusCode() == 200;
	}

	/**
	 * The method ends the session on the server
	 * 
	 * @throws Exception
	 */
	public void logout() throws Exception {
		conn.httpGet(conn.buildUrl("authentication-point/logout"), null, null);
	}
}
