/*
 * Posts a request body to an HTTPS gateway off the UI thread and passes the reply text to an
 * SDKService listener. A caller takes a fresh task from getInstance, registers the listener, then
 * executes the task with the body and the URL. doInBackground runs hitToMPOS, and onPostExecute
 * replaces an empty reply with an error JSON before calling back. Each request first runs
 * trustAllHosts, which replaces the process-wide HTTPS socket factory and the shared host
 * verifier.
 */
package utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import model.SDKService;

import validation.Validation;

public class MPOSConnection extends AsyncTask<String, String, String> {


	/**
	 * Stays null until registerCallBack runs; onPostExecute calls it with no null check, so
	 * registration must happen before the task finishes.
	 */
	private SDKService sdkListener=null;
	/**
	 * Holds only the latest instance from getInstance; each call overwrites it.
	 */
	private static MPOSConnection connection = null;
	/**
	 * Set by trustAllHosts on the worker thread and read by hitToMPOS; volatile so other threads
	 * see the latest value. Null until trustAllHosts first succeeds.
	 */
	private static volatile HostnameVerifier sdkHostnameVerifier = null;



	/**
	 * Returns a new task on every call, since an AsyncTask can execute only once.
	 */
	public static MPOSConnection getInstance() {
		connection = new MPOSConnection();
		return connection;
	}

	public void registerCallBack(SDKService pos) {
		sdkListener = pos;
	}

	/**
	 * Returns the reply lines joined with no separators, or an empty string if anything fails
	 * before reading; a failure partway through reading returns the lines read so far.
	 */
	private static String hitToMPOS(String xml,final String url) {
		String responseStr = "";
		HttpURLConnection con = null;
		BufferedReader buffRead = null;
		BufferedWriter buffWrite = null;
		int connectionTimeOut = 0;
		int readTimeOut = 0;
		try {
			// Sets the process-wide HTTPS socket factory before openConnection, since a connection
			// picks the default up when it is created; the SDK verifier is set on the connection.
			trustAllHosts();
			connectionTimeOut = (10 * 1000);
			readTimeOut = (30 * 1000);
			URL finalUrl = new URL(url);
			// The cast makes a plain http URL throw, and the catch turns that into an empty reply.
			con = (HttpsURLConnection) finalUrl.openConnection();
			if (sdkHostnameVerifier != null) {
				((HttpsURLConnection) con).setHostnameVerifier(sdkHostnameVerifier);
			}

			Log.d("hitting for httpsurl connection ",
					"hitting for httpsurl connection ");
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			Log.d("hitting for setDoOutput ", "hitting for setDoOutput ");
			con.setRequestProperty("content-type", "text/plain");
			con.setConnectTimeout(connectionTimeOut);
			con.setReadTimeout(readTimeOut);
			con.connect();
			Log.d("connect", "connected to MPOS gateway");
			buffWrite = new BufferedWriter(new OutputStreamWriter(
					con.getOutputStream()));
			Log.d("xml", xml);
			buffWrite.write(xml);
			buffWrite.flush();

			buffRead = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String responseStrTemp = null;

			// readLine drops line endings, so a reply made of the lines a and b becomes ab.
			while ((responseStrTemp = buffRead.readLine()) != null) {
				responseStr += responseStrTemp;
			}
			// The status code is only logged; an error status surfaces earlier as an IOException
			// from getInputStream.
			int responseCode = con.getResponseCode();
			Log.i("responseCode", String.valueOf(responseCode));

		} catch (Exception e) {
			// Every failure is swallowed here, and the caller sees only the text collected so far.
			e.printStackTrace();
			Log.e("Exception", "Exception in MPOS Connection");
		} finally {
			// Closes the reader, then the writer, then disconnects; an IOException from one close
			// skips the steps after it.
			try {
				if (buffRead != null) {
					buffRead.close();
				}
				if (buffWrite != null) {
					buffWrite.close();
				}

				if (con != null) {
					con.disconnect();
				}

			} catch (IOException e) {
				Log.e("IOException", "IOException in MPOS Connection"
						+ e.getMessage());
			}
		}
		return responseStr;
	}

	@Override
	protected String doInBackground(String... data) {
		// data[0] is the request body and data[1] is the URL, so execute needs at least two
		// strings.
		String response = hitToMPOS(data[0],data[1]);
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// An empty reply, from a timeout or from any other failure, is reported with code 9999 and
		// a timed-out message.
		if(Validation.isEmpty(result)){
			result = Utils.invalidRequest("9999","TIMED OUT. Please try again later.").toString();
		}
		sdkListener.responseFromMPOS(result);
	}

	/**
	 * Installs the platform CA trust as the JVM-wide default for every later HttpsURLConnection,
	 * and prepares the verifier that hitToMPOS applies to its own connections, which accepts only
	 * the host of the SDKService URL when its certificate also matches. Setup errors are only
	 * printed, and any earlier defaults stay in place.
	 */
	public static void trustAllHosts() {
		try {
			// Validate certificate chains against the platform's trusted CAs
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default CA store.
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new java.security.SecureRandom());
			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			// Only accept the host of the configured SDK URL
			HostnameVerifier sdkHostOnly = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					String trustedHostName ;
					try {
						// The host is read again from SDKService at each handshake, so a URL
						// change applies to the next connection; a URL that cannot be parsed lands
						// in the catch and is rejected.
						trustedHostName = new URL(SDKService.getInstance().getURL()).getHost();
						Log.d("hostname", hostname);
						Log.d("trustedHostName", trustedHostName);
						if (hostname.equalsIgnoreCase(trustedHostName)) {
							Log.d("hostname verified", "");
							return defaultVerifier.verify(hostname, session);
						} else {
							Log.d("hostname not verified", "");
							return false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}


				}
			};
			sdkHostnameVerifier = sdkHostOnly;
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void uncheckHostName() {
		System.out.println("uncheckHostName ===>");
		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
			@Override
			public void checkClientTrusted(
					java.security.cert.X509Certificate[] certs, String authType)
					throws CertificateException {
			}
			@Override
			public void checkServerTrusted(
					java.security.cert.X509Certificate[] certs, String authType)
					throws CertificateException {
			}
		} };
		// Install the all-trusting trust manager
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection
			.setDefaultSSLSocketFactory(sc.getSocketFactory());
			// Create all-trusting host name verifier
			HostnameVerifier allHostsValid = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
			// Install the all-trusting host verifier
			HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("uncheckHostName NoSuchAlgorithmException ===>" + e);
			e.printStackTrace();
		} catch (KeyManagementException e) {
			System.out.println("uncheckHostName KeyManagementException ===>" + e);
			e.printStackTrace();
		}

	}

}
