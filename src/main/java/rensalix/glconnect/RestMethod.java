package rensalix.glconnect;

// The REST method (e.g., GET, POST)
public enum RestMethod {
	/**
	 * Each constant carries its HTTP verb as text.
	 */
	GET("GET"), POST("POST");

	private final String method;

	RestMethod(String method) {
		this.method = method;
	}

	String method() {
		return method;
	}
}
