/*
 * Builds one shared Apache HttpClient and runs requests through it, returning either the raw
 * response or its body as text. At class load, init configures HTTP/1.1 parameters, timeouts and a
 * thread-safe connection pool. Plain http goes to port 80, and https uses a socket factory that
 * trusts the key store loaded from a raw app resource and checks hostnames strictly.
 * internalExecute rebuilds the client while sClient is still null and records each request in
 * runningRequests for the length of the call, so abortRunningRequsts can cancel it from another
 * thread. It also turns SSL failures and missing responses into ServiceErrorException codes;
 * execute adds reading the body as UTF-8.
 */
package com.pelsavio.service;

import android.content.res.Resources;
import android.os.Bundle;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.R;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpOmegaJobExcuter {
	public final static String TAG = ServiceConfig
			.makeLogTag(HttpOmegaJobExcuter.class);
	/**
	 * Assigned only as the last step of a successful init, so a failed build leaves the previous
	 * value (null on the first failure); it is shared by every caller.
	 */
	public static DefaultHttpClient sClient=null;
    
    static {
    	// Runs at class load; init reads resources through the context registered in Global, so
    	// that must be set before this class is first used.
    	init();
    }

    /** Uses the server's Keep-Alive timeout, capped at 10 seconds. */
    private static class WseKeepAliveStrategy implements ConnectionKeepAliveStrategy {

        @Override
        public long getKeepAliveDuration(HttpResponse response,
                                         HttpContext context) {

            // Starts at 10 s, and each Keep-Alive "timeout" parameter can only lower it:
            // "timeout=5" gives min(10000, 5000) = 5000 ms, "timeout=30" keeps 10000, and no
            // header keeps 10000.
            long keepAlive = 10 * 1000;
            HeaderElementIterator it = new BasicHeaderElementIterator(
                    response.headerIterator(HTTP.CONN_KEEP_ALIVE));
            while (it.hasNext()) {
                HeaderElement he = it.nextElement();
                String param = he.getName();
                String value = he.getValue();
                if (value != null && param.equalsIgnoreCase("timeout")) {
                    try {
                        // The header value is in seconds, hence the multiplication into
                        // milliseconds; an unparseable value is skipped and the current limit
                        // stays.
                        keepAlive = Math.min(keepAlive, Long.parseLong(value) * 1000);
                    } catch (NumberFormatException ignore) {
                    }
                }
            }

            return keepAlive;
        }
    }

    private static final char[] STORE_PASS = {'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e'};
    static final String BOUNCY_CASTLE = "BKS";
    public static void init(){
		try {
			HttpParams client_http_params = new BasicHttpParams();
			HttpProtocolParams.setVersion(client_http_params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(client_http_params, "ISO-8859-1");
			// With Expect: 100-continue off, request bodies are sent at once instead of waiting
			// for an interim server reply.
			HttpProtocolParams.setUseExpectContinue(client_http_params, false);
			// Set connection timeout
			HttpConnectionParams.setConnectionTimeout(client_http_params, 45*1000);
			// Set socket timeout
			HttpConnectionParams.setSoTimeout(client_http_params, 45*1000);
			
			HttpConnectionParams.setSocketBufferSize(client_http_params, 8192);
			// Disable the Nagle algorithm
			HttpConnectionParams.setTcpNoDelay(client_http_params, true); 
			// Create and initialize scheme registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(
					new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			// Strict verification is set both on the library's default SSL factory and on the
			// local factory that is actually registered for https below.
			final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
			
			// Set the hostname verifier
			SSLSocketFactory.getSocketFactory().setHostnameVerifier(hostnameVerifier);
			
			final Resources res=Global.get(AppKeys.KeyAppContext).getResources();
            final InputStream in = res.openRawResource(R.raw.omegapublic);

            // The stream is closed in finally even if loading fails; the load exception then
            // reaches the catch blocks at the end of init.
            final KeyStore trusted;
            try {
                trusted = KeyStore.getInstance(BOUNCY_CASTLE);
                trusted.load(in, STORE_PASS);
            } finally {
                in.close();
            }
            // The loaded store acts as the trust store against which server certificate chains are
            // checked.
            SSLSocketFactory localSslSocketFactory = new SSLSocketFactory(trusted);
            localSslSocketFactory.setHostnameVerifier(hostnameVerifier);
			Scheme httpsswsp = new Scheme("https", localSslSocketFactory, 443);
			// Register our new socket factory with the typical SSL port and the correct protocol name
			schemeRegistry.register(httpsswsp);
			// Set the max pool sockets per rout
			ConnManagerParams.setMaxConnectionsPerRoute(client_http_params, new ConnPerRouteBean(10));
			// Add the connection pool
			ClientConnectionManager connectionPool = new ThreadSafeClientConnManager(client_http_params,schemeRegistry);
			// Create the connection pool client
			sClient =  new DefaultHttpClient(connectionPool,client_http_params){
				@Override
				protected ConnectionKeepAliveStrategy createConnectionKeepAliveStrategy() {
					return new WseKeepAliveStrategy(); 
				};
			};
		} catch (KeyManagementException e) {
			// Every checked failure is only printed and sClient is left untouched, so a null
			// client makes the next internalExecute call try init again.
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Requests currently inside internalExecute; every read and write locks on this list itself.
     */
    private static List<HttpUriRequest> runningRequests = new LinkedList<HttpUriRequest>();

    public static void addRequest(HttpUriRequest request) {
        synchronized(runningRequests) {
            runningRequests.add(request);
        }
    }

    public static void removeRequest(HttpUriRequest request) {
        synchronized (runningRequests) {
            runningRequests.remove(request);
        }
    }

    
     public static void abortRunningRequsts(){
        synchronized (runningRequests) {
        	for (HttpUriRequest request : runningRequests) {
				try {
					// Exceptions from one abort are swallowed so the remaining requests are still
					// aborted and the list is still cleared.
					request.abort();
				} catch (Exception e) {
				}
			}
        	// A request aborted here makes its execute call fail on its own thread; that thread's
        	// later removeRequest then finds nothing to remove.
        	runningRequests.clear();
		}
     }
    
    public static DefaultHttpClient getHttpClient() {
        // Returns null if no init has succeeded yet.
        return sClient;
    }
    
    public static HttpResponse internalExecute(HttpUriRequest request , String jobID) throws IOException,ServiceErrorException {
    	HttpResponse response=null; 
    	try {
 			// sClient and its connection pool are built only while no earlier build succeeded. If
 			// init fails, sClient keeps its earlier value.
 			if (sClient == null) {
 				init();
 			}
 			// Registered before execute so an abort can reach it mid-call; the finally at the end
 			// removes it on every exit path, including thrown exceptions.
 			addRequest(request);
 			response = sClient.execute(request);
		} catch (SSLHandshakeException he) {
			// On a handshake failure an "EV_ERROR_Type" event of type "SSLBumpType" is sent first.
			// A message containing "Software caused connection abort" leaves response null, so the
			// check below throws 1009; any other message throws 1012.
			Bundle bd=new Bundle();
    		bd.putString("type", "SSLBumpType");    		
    		EventHelper.getInstanse().sendEvent("EV_ERROR_Type", bd);
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + request.getURI().toString());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + he.getMessage());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + he.toString());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in " + he.hashCode());
			
			if(!he.getMessage().contains("Software caused connection abort")){
				throw new ServiceErrorException(1012);
			}else{
				response = null;
			}
		}catch (SSLPeerUnverifiedException se) {
			// A peer that cannot be verified always produces the same event and 1012; other
			// IOExceptions from execute propagate unchanged.
			Bundle bd=new Bundle();
    		bd.putString("type", "SSLBumpType");    		
    		EventHelper.getInstanse().sendEvent("EV_ERROR_Type", bd);
			throw new ServiceErrorException(1012);
    	}finally {
    		removeRequest(request);
    	}

		if (response == null) {
			Log.e(TAG, "http response is null in " + jobID);
			throw new ServiceErrorException(1009);
		}

		// The status code is only logged: non-2xx responses are returned like any other.
		final int code = response.getStatusLine().getStatusCode();

		Log.d(TAG, "http job response status code: " + code + " # " + request.getURI() + " # jobID "+jobID);
		return response;
    }
    
    public static String execute(HttpUriRequest request , String jobID) throws IOException, ServiceErrorException {
    	final HttpResponse r = internalExecute(request, jobID);
		final HttpEntity entity = r.getEntity();

		// A response with no body is reported as 1009, the same code as a missing response.
		if (entity == null) {
			Log.e(TAG, "http resonse entity is null in " + jobID);
			throw new ServiceErrorException(1009);
		}

		// Closing the reader in convertStreamToString also closes this content stream.
		return convertStreamToString(entity.getContent(), jobID);
    }
    
    private static String convertStreamToString(InputStream is, final String jobId) throws IOException {
    	final int BUFER_LEN = 512;
    	
		StringBuilder result = new StringBuilder(1024);

		Reader reader = null;
		char[] tmp = new char[BUFER_LEN];
		int numRead = 0;

		try {
			// The body is always decoded as UTF-8 whatever charset the response declares; an empty
			// stream yields "".
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), BUFER_LEN);

			while ((numRead = reader.read(tmp)) != -1) {
				// Appends only the numRead chars actually filled in this pass, so stale buffer
				// contents from a longer earlier read are never copied.
				result.append(tmp, 0, numRead);
			}
		} catch (IOException e) {
			Log.e(TAG, "stream2String exception in " + jobId + " exception " + e.toString());
			// The exception is logged with the job id and rethrown; the finally still closes the
			// reader, and a failure while closing is only printed.
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result.toString();
	}
}
