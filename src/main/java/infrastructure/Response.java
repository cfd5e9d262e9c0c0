package infrastructure;

import java.nio.charset.StandardCharsets;

/**
 * The status and body of one answer from the ALM server.
 */
public class Response {

	private int statusCode;
	private byte[] responseData;

	public Response(int statusCode, byte[] responseData) {
		this.statusCode = statusCode;
		this.responseData = responseData;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The body as text, empty when the server sent none
	 */
	@Override
	public String toString() {
		return new String(responseData, StandardCharsets.UTF_8);
	}
}
