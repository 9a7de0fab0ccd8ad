package rensalix.glconnect;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs one HTTP request per instance; subclasses build the request in their constructor and run it
 * in doInBackground().
 */
abstract class BaseRestTask extends AsyncTask<String, RestProgress, RestResult> {

	protected HttpParams mHttpParams;
	protected HttpClient mHttpClient;
	protected String mRestUrl;
	protected ResponseHandler<String> mResponseHandler;
	protected AuthScope mAuthScope;
	protected URI mUri;
	protected RestTaskCallback mCallback;
	protected RestMethod mRestMethod;

	// Base class constructor
	BaseRestTask(String restUrl, RestTaskCallback c) {
		this(restUrl, c, null, null);
	}

	// Base class constructor
	BaseRestTask(String restUrl, RestTaskCallback c, String userName, String password)
	{
		mRestUrl = restUrl;
		mCallback = c;

		// In a constructor the field is always null here, so the timeouts below are always
		// applied.
		if(null == mHttpParams) {
			mHttpParams = new BasicHttpParams();
			setConnectionTimeout(3000); // uses mHttpParams
			setResponseTimeout(3000); // uses mHttpParams
		}


		if(null == mHttpClient){
			// The client takes these params, so the timeouts set above apply to it.
			mHttpClient = new DefaultHttpClient(mHttpParams);
		} else {
			Log.w("debug", "mHttpClient != null");
		}

		// Throws IllegalArgumentException on a malformed URL, before any credentials are set.
		mUri = URI.create(restUrl);

		// Never taken, since the same check above already filled mHttpParams.
		if(null == mHttpParams) {
			mHttpParams = new BasicHttpParams();
			setConnectionTimeout(3000); // uses mHttpParams
			setResponseTimeout(3000); // uses mHttpParams
		}

	    // Must follow URI.create(), because the auth scope is built from mUri's host and port.
	    setHttpCredentials(userName, password); // does nothing unless both are given

		mResponseHandler = new BasicResponseHandler();
	}

	// Adjust the connection timeout in milliseconds,
	// default is 3000 ms == 3 sec
	public void setConnectionTimeout(int connectionTimeout) {
		HttpConnectionParams.setConnectionTimeout(mHttpParams,connectionTimeout);
	}

	// Adjust the read timeout in milliseconds,
	// default is 3000 ms == 3 sec
	public void setResponseTimeout(int responseTimeout) {
		HttpConnectionParams.setSoTimeout(mHttpParams,responseTimeout);
	}

	// If using basic authentication add the user name and passwords
	public void setHttpCredentials(String userName, String password) {
		if( (null != userName) && (null != password) ) {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(userName,
					password);
			if (null == mAuthScope) {
				// With no port in the URL, getPort() is -1, which AuthScope treats as any port.
				mAuthScope = new AuthScope(mUri.getHost(),mUri.getPort());
			}
			((DefaultHttpClient)mHttpClient).getCredentialsProvider().setCredentials(
					mAuthScope, creds);
		}
	}

	@Override
	protected void onPreExecute() {
		// Called before super so the callback sees the call start before any background work.
		mCallback.onPreRestCall();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(RestProgress...values) {
		// Runs on the UI thread when doInBackground() reports progress
		RestProgress progress = values[0];
		int responseCode = progress.getResponseCode();
		Throwable t = progress.getThrowable();
		// -1 means no response arrived; any other non-200 code is reported as a failure even if a
		// throwable is also set.
		if( ( HttpStatus.SC_OK != responseCode ) && ( -1 != responseCode)  ) {
			// Unexpected status (e.g., 404 or 500)
			mCallback.onTaskFailure(responseCode);
		} else if(null != t) {
			// A throwable was generated; the responseCode is -1
			// and getResponseBody() returns null, so pass
			// t on to our callback
			mCallback.onTaskFailure(t);
		} else if( HttpStatus.SC_OK == responseCode) {
			mCallback.onTaskProgress(progress);
		}
		super.onProgressUpdate(values);
	}

	// Runs on UI thread
	@Override
	protected void onPostExecute(RestResult result) {
		Log.w("debug", "--------------------onPostExecute()");
		int responseCode = result.getResponseCode();
		Throwable t = result.getThrowable();
		// Shut down before the callbacks, so this task's client cannot be reused afterwards.
		mHttpClient.getConnectionManager().shutdown();
		if( ( HttpStatus.SC_OK != responseCode )  &&
		( -1 != responseCode )) {
			// Unexpected status (e.g., 404 or 500)
			mCallback.onTaskFailure(responseCode);
		} else if(null != t) {
			// A throwable was generated; the responseCode is -1
			// and getResponseBody() returns null, so pass
			// t on to our callback
			mCallback.onTaskFailure(t);
		} else if( (HttpStatus.SC_OK == responseCode) ) {
			// We got what we are looking for, report it back
			mCallback.onTaskComplete(result);
		}
	}

	// Sleep synchronously
	public synchronized void sleep( long msec ) {
		// Waits on this object's monitor, so a notify() on it ends the sleep early; an interrupt
		// is swallowed.
		try {
			wait(msec);
		} catch(InterruptedException e) {}
	}

}
