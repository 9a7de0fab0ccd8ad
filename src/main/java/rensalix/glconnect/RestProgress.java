/*
 * Holds one progress report from a REST task, to be published to onProgressUpdate, which reads the
 * code first, then the throwable. Values are fixed at construction; there are no setters.
 */
package rensalix.glconnect;

public class RestProgress {

	private String responseBody;
	private String contentType;
	/**
	 * 200 means success; -1 means no response, paired with a throwable.
	 */
	private int responseCode;
	private Throwable throwable;

	// RestProgress with a null Throwable
	public RestProgress(int responseCode,String responseBody, String contentType) {
		this(responseCode, responseBody, contentType, null);
	}

	// RestProgress constructor
	public RestProgress(int responseCode, String responseBody,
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
