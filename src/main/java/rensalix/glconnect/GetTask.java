/*
 * Runs an HTTP GET for the task's URL on the AsyncTask background thread, reusing the client,
 * timeouts, credentials and response handler set up by the BaseRestTask constructor.
 * doInBackground never throws: it folds the status code, body, content type and any caught
 * throwable into one RestResult, which the base onPostExecute then routes to the callback as
 * completion or failure.
 */
package rensalix.glconnect;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class GetTask extends BaseRestTask {

	protected HttpGet mHttpGet;

	// GetTask constructor
	public GetTask(String restUrl, RestTaskCallback c) {
		// Passing null credentials means setHttpCredentials in the base constructor adds none.
		this(restUrl, c, null, null);
		Log.w("debug", "--------------------GetTask()");
	}

	// GetTask constructor
	public GetTask(String restUrl, RestTaskCallback c, String userName, String password) {
		// Pass down
		super(restUrl, c, userName, password);

		if (null == mHttpGet) {
			mHttpGet = new HttpGet(mRestUrl);
		}
	}

	@Override
	protected RestResult doInBackground(String... params) {
		HttpResponse ajaxResponse = null;
		Throwable t = null;
		try {
			ajaxResponse = mHttpClient.execute(mHttpGet);
		} catch (ClientProtocolException e) {
			t = e;
		} catch (IOException e) {
			t = e;
		} catch (Exception e) {
			t = e;
		}
		String responseBody = null;
		// -1 stays when execute threw, so onPostExecute skips the status check and reports the
		// throwable instead.
		int responseCode = -1;
		String contentType = null;
		if (null != ajaxResponse) {
			responseCode = ajaxResponse.getStatusLine().getStatusCode();
			HttpEntity entity = ajaxResponse.getEntity();
			if (entity != null && entity.getContentType() != null) {
				contentType = entity.getContentType().getValue();
			}
			// Only a 200 body is read; any other status leaves responseBody null and is reported
			// by code alone.
			if (HttpStatus.SC_OK == responseCode) {
				try {
					responseBody = mResponseHandler.handleResponse(ajaxResponse);
				} catch (ClientProtocolException e) {
					t = e;
				} catch (IOException e) {
					t = e;
				}
			}
			if (entity != null) {
				try {
					// Releases the connection; an IOException here overwrites any earlier
					// throwable in t.
					entity.consumeContent();
				} catch (IOException e) {
					t = e;
				}
			}
		}
		return new RestResult(responseCode, responseBody, contentType, t);
	}

}
