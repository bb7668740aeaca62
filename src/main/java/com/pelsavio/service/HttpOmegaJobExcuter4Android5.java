/*
 * Bridges Apache HttpClient request objects onto a shared OkHttp client and back. internalExecute
 * copies the URL, headers and, for POST, PUT, PATCH and DELETE, the entity text into an OkHttp
 * request, runs it, and wraps the reply in a minimal HttpResponse that holds only an entity and a
 * status code. Each Apache request and OkHttp call in flight is kept in two static lists under the
 * runningRequests lock, so abortRunningRequsts can stop them from another thread, while the
 * finally block removes them. execute adds reading the body into a UTF-8 string, and SSL failures
 * or a missing response become ServiceErrorException codes 1012 and 1009.
 */
package com.pelsavio.service;

import android.os.Bundle;

import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpOmegaJobExcuter4Android5 {
	public static final String TAG = ServiceConfig.makeLogTag(HttpOmegaJobExcuter4Android5.class);
	
	static final String BOUNCY_CASTLE = "BKS";
	/**
	 * Used by every internalExecute call and returned by getHttpClient; each init call replaces
	 * it.
	 */
	public static OkHttpClient sClient;
	
	static {
		// Runs once at class load, so sClient is set before any request can use it.
		init();
		
	}
    /**
     * Calls already created by newCall stay bound to the previous client after a later init.
     */
    public static void init(){
    	sClient=new OkHttpClient();
    	
    	
    }
    private	static final char[] STORE_PASS = { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r' };

    /**
     * Apache requests in flight; this list's monitor also guards runningCalls.
     */
    private static List<HttpUriRequest> runningRequests = new LinkedList<HttpUriRequest>();

    /**
     * OkHttp calls in flight, guarded by the runningRequests lock.
     */
    private static List<Call> runningCalls = new LinkedList<Call>();

    public static void addRequest(HttpUriRequest request){
        synchronized (runningRequests){
            runningRequests.add(request);
        }
    }
    
    /**
     * Removal by equals is a no-op when the request is absent, so the finally block in
     * internalExecute may call it even if registration never happened.
     */
    public static void removeRequest(HttpUriRequest request){
        synchronized (runningRequests){
            runningRequests.remove(request);
        }
    }
    
    /**
     * Aborts each registered request, cancels each call, then clears both lists inside one lock,
     * so no registration can slip in between; a cancelled call makes its blocked execute throw an
     * IOException in the thread running it.
     */
    public static void abortRunningRequsts(){
        synchronized (runningRequests){
            Iterator<HttpUriRequest> it = runningRequests.iterator();
            while(it.hasNext()){
                // The try wraps each abort on its own so one failure still lets later requests and
                // all calls be reached.
                try {
                    it.next().abort();
                } catch (Exception e) {
                    // abort failures are ignored
                }
            }
            for (Call call : runningCalls) {
                call.cancel();
            }
            runningCalls.clear();
            runningRequests.clear();
        }
    }

    public static OkHttpClient getHttpClient(){
        return sClient;
    }

    /**
     * Caller must pass an HttpPost, HttpPut, HttpPatch or HttpDeleteWithBody for those methods,
     * since the entity is read through a cast; any other method name leaves OkHttp's default GET.
     */
    public static HttpResponse internalExecute(HttpUriRequest request, String jobID) throws IOException, ServiceErrorException {
    	Response httpResponse = null;
    	Call call = null;
        try {
        	Request.Builder builder=new Request.Builder()	
        			.url(request.getURI().toURL());
        	// addHeader keeps duplicates, so repeated Apache headers are all forwarded, including
        	// the Content-Type set by jobs.
        	for(Header h:request.getAllHeaders()){
       
        		builder.addHeader(h.getName(), h.getValue());
        	}
        	if(request.getMethod().equalsIgnoreCase("POST")){
        		Log.d(TAG, "POST method");
        		// The entity is read through getStringFromInputStream, which drops line breaks,
        		// and is always sent as application/json whatever the copied Content-Type says.
        		String content=getStringFromInputStream(((HttpPost)request).getEntity().getContent());
        		builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content));
        	}else if(request.getMethod().equalsIgnoreCase("PUT")){
        		Log.d(TAG, "PUT method");
        		String content=getStringFromInputStream(((HttpPut)request).getEntity().getContent());
            	builder.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content));
        	}
        	else if(request.getMethod().equalsIgnoreCase("PATCH")){
        		Log.d(TAG, "PATCH method");
        		String content=getStringFromInputStream(((HttpPatch)request).getEntity().getContent());
            	builder.patch(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content));
        	}else if(request.getMethod().equalsIgnoreCase("GET")){
        		Log.d(TAG, "GET method");
            	builder.get();
        	}else if(request.getMethod().equalsIgnoreCase("DELETE")){
        		Log.d(TAG, "DELETE method");
        		String content=getStringFromInputStream(((HttpDeleteWithBody)request).getEntity().getContent());
        		builder.delete(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content));
        	}
        	
        	Request request1=builder.build();
        	 Log.d(TAG, "request = "+request);
        	 Log.d(TAG, "request1 = "+request1);
            call = sClient.newCall(request1);
            // Request and call are registered under one lock hold so abortRunningRequsts sees both
            // or neither; addRequest re-enters the same monitor.
            synchronized (runningRequests){
                addRequest(request);
                runningCalls.add(call);
            }
            // Blocks until a reply arrives and returns for any status code, so non-2xx results are
            // not errors here.
            httpResponse = call.execute();
            
        } catch(SSLHandshakeException sslError) {
			// The SSLBumpType event is sent for every handshake failure, including the abort case
			// that then falls through with a null response.
			Bundle	bundle=new Bundle();
			bundle.putString("type", "SSLBumpType");
			EventHelper.getInstanse().sendEvent("EV_ERROR_Type", bundle);
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in "+request.getURI().toString());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in "+sslError.getMessage());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in "+sslError.toString());
			Log.e(TAG, "http ERROR_CERTIFICATE_ERROR is null in "+sslError.hashCode());
			// an aborted connection is reported as a null response instead of a certificate error
			if(!sslError.getMessage().contains("Software caused connection abort")){
				throw new ServiceErrorException(1012);
			}
		}catch (SSLPeerUnverifiedException e) {
			// Peer verification failures always send the event and map to 1012.
			Bundle	bundle=new Bundle();
			bundle.putString("type", "SSLBumpType");
			EventHelper.getInstanse().sendEvent("EV_ERROR_Type", bundle);
			throw new ServiceErrorException(1012);

		}
        finally {
            // Runs on success and on every exception, including IOExceptions that propagate to the
            // caller unwrapped.
            removeRequest(request);
            if (call != null) {
                // call is still null when building failed before newCall, for example on a failed
                // cast or an invalid URL.
                synchronized (runningRequests){
                    runningCalls.remove(call);
                }
            }
        }

        // Only the abort-type handshake path reaches here with null, because a returned OkHttp
        // response is never null.
        if(httpResponse == null){
            Log.e(TAG, "http response is null in " + jobID);
            throw new ServiceErrorException(1009);
        }

        int statusCode = httpResponse.code();
        Log.d(TAG, "http job response status code: " + statusCode + " # " + request.getURI() + " # jobID " + jobID);
        // Only the entity and status line are stored; header getters return empty or null and
        // setters do nothing, so response headers are not visible to callers.
        HttpResponse httpResp = new HttpResponse() {
        	HttpEntity httpEntity=null;
        	StatusLine statusLine=null;
			@Override
			public void addHeader(Header header) {
			}
			@Override
			public void addHeader(String name, String value) {
				
			}
			@Override
			public boolean containsHeader(String name) {
				return false;
			}
			@Override
			public Header[] getAllHeaders() {
				return new Header[0];
			}
			@Override
			public Header getFirstHeader(String name) {
				return null;
			}
			@Override
			public Header[] getHeaders(String name) {
				return new Header[0];
			}
			@Override
			public Header getLastHeader(String name) {
				return null;
			}
			@Override
			public Locale getLocale() {
				return null;
			}
			@Override
			public ProtocolVersion getProtocolVersion() {
				return null;
			}
			@Override
			public HeaderIterator headerIterator() {
				return null;
			}
			@Override
			public HeaderIterator headerIterator(String name) {
				return null;
			}
			@Override
			public void removeHeader(Header header) {
				
			}
			@Override
			public void removeHeaders(String name) {
				
			}
			@Override
			public void setHeader(Header header) {
				
			}
			@Override
			public void setHeader(String name, String value) {
				
			}
			@Override
			public void setHeaders(Header[] headers) {
				
			}
			@Override
			public void setLocale(Locale locale) {
				
			}
			@Override
			public void setParams(HttpParams params) {
				
			}
			@Override
			public HttpParams getParams() {
				return null;
			}
			@Override
			public void setStatusLine(StatusLine line) {
				statusLine=line;
				
			}
			@Override
			public StatusLine getStatusLine() {
				return statusLine;
			}
			@Override
			public void setStatusLine(ProtocolVersion version, int code) {
				
			}
			@Override
			public void setStatusLine(ProtocolVersion version, int code,
					String reason) {
				
			}
			@Override
			public void setStatusCode(int code) throws IllegalStateException {
				
			}
			@Override
			public void setReasonPhrase(String reason)
					throws IllegalStateException {
				
			}
			@Override
			public HttpEntity getEntity() {
				return httpEntity;
			}
			@Override
			public void setEntity(HttpEntity httpEntity) {
				this.httpEntity=httpEntity;
				
			}
        	
        };
        // The entity streams the OkHttp body without buffering, with length -1 when unknown; the
        // caller must read and close it to free the connection, as execute does.
        httpResp.setEntity(new InputStreamEntity(httpResponse.body().byteStream(),httpResponse.body().contentLength()));
        // Only the code is carried; protocol version and reason phrase stay null.
        CustomStatusLine statusLine=new CustomStatusLine();
        statusLine.statusCode=httpResponse.code();
        
        
        httpResp.setStatusLine(statusLine);
        return httpResp;
    }

    /**
     * Apache client with HTTP/1.1, UTF-8 content, a thread-safe connection manager and schemes
     * http on 80 and https on 443; any exception during setup yields a default DefaultHttpClient
     * instead.
     */
    public static DefaultHttpClient getNewHttpClient() {
    	try {
    		 SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

    		 HttpParams params = new BasicHttpParams();
    		 HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    		 HttpProtocolParams.setContentCharset(params, "UTF-8");

    		 SchemeRegistry registry = new SchemeRegistry();
    		 registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    		 registry.register(new Scheme("https", sf, 443));
    		 ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);
    		 return new DefaultHttpClient(ccm, params);
    		} catch (Exception e) {
    			return new DefaultHttpClient();
    		}
    } 

    private static class WseKeepAliveStrategy implements ConnectionKeepAliveStrategy {

		@Override
		public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
			// Takes the smaller of 10 seconds and the server's timeout in seconds: "timeout=5"
			// gives 5000 ms, "timeout=30" gives 10000 ms, and a non-numeric value keeps the
			// current result.
			HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));

			long keepalive = 10*1000;// Default holding connection time:10s
			while (it.hasNext()) {
				HeaderElement he = it.nextElement();
				String name = he.getName();
				String value = he.getValue();
				if (value != null && name.equalsIgnoreCase("timeout")) {
					try {
						keepalive = Math.min(keepalive, Long.parseLong(value) * 1000);
					} catch (NumberFormatException e) {
						//ignore
					}
				}
			}
			return keepalive;
		}
    	
    }

    /**
     * Returns the whole body text for any status code; the status itself is not checked here.
     */
    public static String execute(HttpUriRequest request, String jobID) throws IOException, ServiceErrorException {
        String resString = null;

        HttpResponse response = internalExecute(request, jobID);
        HttpEntity resp = response.getEntity();
        if(resp == null){
            Log.e(TAG, "http resonse entity is null in "+jobID);
            throw new ServiceErrorException(1009);
        }

        resString = convertStreamToString(resp.getContent(), jobID);
        return resString;
    }

    /**
     * Reads 512-char chunks decoded as UTF-8; closing the reader also closes the OkHttp body
     * stream, and a read error is logged with jobID and rethrown while a close error is only
     * printed.
     */
    private static String convertStreamToString(InputStream inStream, String jobID) throws IOException{

        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder(1024);
        int res = 0;
        char[] buffer = new char[512];

        try {
            reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"), 512);
            while((res=reader.read(buffer)) != -1){
                sb.append(buffer, 0, res);
            }
        } catch (IOException ex) {
        	Log.e(TAG, "stream2String exception in " + jobID + " exception " + ex.toString());
            throw ex;
        } finally{
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
    /**
     * Uses the platform default charset and joins lines without separators, so "a\nb" becomes
     * "ab"; an IOException is printed and the text read so far is returned.
     */
    public static String getStringFromInputStream(InputStream is) {
    	 
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
 
		String line;
		try {
 
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
 
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
 
		return sb.toString();
 
	}
    /**
     * Public statusCode is set directly by internalExecute and stays 0 until then.
     */
    private static class CustomStatusLine implements StatusLine{
    	public   int statusCode=0;
		@Override
		public int getStatusCode() {
			return statusCode;
		}

		@Override
		public ProtocolVersion getProtocolVersion() {
			return null;
		}

		@Override
		public String getReasonPhrase() {
			return null;
		}
    }
}
