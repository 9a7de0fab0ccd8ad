package rensalix.glconnect;

// Callbacks for REST task results
public abstract class RestTaskCallback {

	/**
	 * Runs on the UI thread before the request starts.
	 */
	public abstract void onPreRestCall();
	public abstract void onTaskComplete(RestResult result);
	public abstract void onTaskFailure(int responseCode);
	public abstract void onTaskFailure(Throwable t);

	// Not abstract, so overriding it is optional
	public void onTaskProgress(RestProgress progress) {
		return;
	}
}
