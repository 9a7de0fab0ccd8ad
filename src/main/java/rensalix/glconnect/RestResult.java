/*
 * Holds the final outcome of a GET or POST task, read by onPostExecute to choose the callback.
 * Values are fixed at construction.
 */
package rensalix.glconnect;

public class RestResult {

	private String responseBody;
	private String contentType;
	/**
	 * -1 when no response arrived; the throwable then explains why.
	 */
	private int responseCode;
	private Throwable throwable;

	// RestResult constructor with null Throwable
	public RestResult(int responseCode, String responseBody, String contentType) {
		this(responseCode, responseBody, contentType, null);
	}

	// RestResult constructor
	public RestResult(int responseCode, String responseBody,
			String contentType, Throwable t) {

		this.responseBody = responseBody;
		this.contentType = contentType;
		this.responseCode = responseCode;
		this.throwable = t;

	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getContentType() {
		return contentType;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public Throwable getThrowable() {
		return throwable;
	}

}
