/*
 * Sends an HTTP POST whose body and Content-type header are fixed in the constructor, then runs it
 * on the AsyncTask background thread with the base class's client and timeouts. doInBackground
 * returns a RestResult holding status, body, content type and any throwable, never throwing, and
 * the base onPostExecute passes it on to the callback.
 */
package rensalix.glconnect;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class PostTask extends BaseRestTask {

	private String mRequestBody;
	private String mContentType;
	private HttpPost mHttpPost;
	private StringEntity mEntity;

	// PostTask constructor
	public PostTask(String restUrl, RestTaskCallback c, String requestBody,
			String contentType) {
		this(restUrl, c, requestBody, contentType, null, null);
		Log.w("debug", "--------------------PostTask()");
	}

	// PostTask constructor
	public PostTask(String restUrl, RestTaskCallback c, String requestBody,
			String contentType, String userName, String password) {
		// Pass down
		super(restUrl, c, userName, password);
		mRequestBody = requestBody;
		mContentType = contentType;
		if (null == mHttpPost) {
			mHttpPost = new HttpPost(mRestUrl);
		}
		// The header is set from the caller's string as given.
		mHttpPost.setHeader("Content-type", mContentType);
		try {
			// If this throws, mEntity stays null and the request is sent with no body entity.
			mEntity = new StringEntity(mRequestBody);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mHttpPost.setEntity(mEntity);
	}

	@Override
	protected RestResult doInBackground(String... params) {
		HttpResponse ajaxResponse = null;
		Throwable t = null;
		try {
			ajaxResponse = mHttpClient.execute(mHttpPost);
		} catch (ClientProtocolException e) {
			t = e;
		} catch (IOException e) {
			t = e;
		} catch (Exception e) {
			t = e;
		}
		String responseBody = null;
		int responseCode = -1;
		String contentType = null;
		if (null != ajaxResponse) {
			HttpEntity entity = ajaxResponse.getEntity();
			if (entity != null && entity.getContentType() != null) {
				contentType = entity.getContentType().getValue();
			}
			// Unlike the GET task, the body is read for any status except 204, 304, 100 and 101.
			responseCode = ajaxResponse.getStatusLine().getStatusCode();
			// Skip statuses that carry no body
			if ((HttpStatus.SC_NO_CONTENT != responseCode)
					&& (HttpStatus.SC_NOT_MODIFIED != responseCode)
					&& (HttpStatus.SC_CONTINUE != responseCode)
					&& (HttpStatus.SC_SWITCHING_PROTOCOLS != responseCode)) {
				try {
					// BasicResponseHandler throws HttpResponseException, a
					// ClientProtocolException, for status 300 or above, so a 404 sets t and leaves
					// the body null; onPostExecute still reports it as onTaskFailure(404) because
					// the status check comes first.
					responseBody = mResponseHandler.handleResponse(ajaxResponse);
				} catch (ClientProtocolException e) {
					t = e;
				} catch (IOException e) {
					t = e;
				}
			}
			if (entity != null) {
				try {
					// Releases the connection; a failure here replaces any earlier throwable.
					entity.consumeContent();
				} catch (IOException e) {
					t = e;
				}
			}
		}
		// A 201 reply carries its body here, yet onPostExecute treats every code other than 200
		// and -1 as a failure.
		return new RestResult(responseCode, responseBody, contentType, t);
	}

}
