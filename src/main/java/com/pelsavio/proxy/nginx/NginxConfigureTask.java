/*
 * Prepares the on-disk tree and files for a local nginx proxy: directories under a given root, a
 * root CA certificate and key, a folder of trusted CA files, nginx.conf and mime.types.
 * doInBackground creates the directories and writes the root CA. It gets the CA through
 * getCACert/getCAKey, which load it lazily from disk or from Nginx.getRootCA. It then refreshes
 * the trusted folder and expires old temp certs. generateNginxConfig renders the config from
 * static state: the two listen ports, the enableDP/enableTMMS flags set by checkEnableProduct, and
 * MUPAccount values. Call checkEnableProduct first for its flags to show up in the output. The
 * ports and CA strings are static and shared by every instance.
 */
package com.pelsavio.proxy.nginx;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.wifiprotection.ui.VersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.mup.MUPAccount;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.strongswan.android.logic.TrustedCertificateManager;

public class NginxConfigureTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * Upper bound in bytes for reading the stored CA files and for the buffers passed to
	 * Nginx.getRootCA; anything beyond it is cut off.
	 */
	private static final int ROOTCA_BUFFER_SIZE = 8192;
	private static final String TAG = "NginxConfigureTask";
	public static final String NGINX_MIMETYPES_FILENAME = "mime.types";
	public static final String NGINX_CONF_FILENAME = "nginx.conf";
	public static final String NGINX_CACERT_FILENAME = "rootca.crt";
	public static final String NGINX_CAKEY_FILENAME = "rootca.key";
	public static final String DIRECTPASS_CERT_FILENAME = "dp.crt";
	private static Logger logger = Logger.getLogger("nginx.android");
	private File nginxDirectory;
	private File logsDirectory;
	private File confDirectory;
	private File certDirectory;
	private File certTempDirectory;
	private File certTrustedDirectory;
	/**
	 * Static and mutable: updateListenPorts may replace these with OS-assigned ports, and the new
	 * values persist for every later config and getProxyPorts call in the process.
	 */
	private static int HTTP_PROXY_PORT = 35428;
	private static int HTTPS_PROXY_PORT = 35429;
	public static String DP_SERVER = "dp-service.example";
	/**
	 * Read while building the config, so a change only takes effect once generateNginxConfig runs
	 * again.
	 */
	public static boolean enableDP = false;
	public static boolean enableTMMS = false;

	/**
	 * Fallback resolvers written after PROXY_DNS_PRIMARY on the nginx resolver line; with the
	 * primary empty, only these two remain.
	 */
	private String PROXY_DNS = "8.8.8.8 8.8.4.4";
	private String PROXY_DNS_PRIMARY = "";

	private static final int READ_BUFFER_SIZE = 1024;
	/**
	 * Leaves every directory field null, so makeDirectory, doInBackground and the clean methods
	 * need the File constructor instead.
	 */
	public NginxConfigureTask() {}
	/**
	 * All six paths hang off the given root; certTempDirectory and certTrustedDirectory sit inside
	 * certDirectory, which matters when certDirectory's files are cleaned.
	 */
	public NginxConfigureTask(File nginxDirectory) {
		this.nginxDirectory = nginxDirectory;
		this.logsDirectory = new File(this.nginxDirectory, "logs");
		this.confDirectory = new File(this.nginxDirectory, "conf");
		this.certDirectory = new File(this.nginxDirectory, "conf/certs");
		this.certTempDirectory = new File(this.nginxDirectory, "conf/certs/temp");
		this.certTrustedDirectory = new File(this.nginxDirectory, "conf/certs/trustedca");
	}
	public void startCreateFolder()
	{
		// Creates only the root, unlike doInBackground, and reports the result only to the log.
		boolean result = makeDirectory(this.nginxDirectory);
		Log.d(TAG, "make " + this.nginxDirectory + " : " + result);
	}
	@Override
	protected Boolean doInBackground(String... conf) {
		// Each parent is made before its child, and the first failure stops the task with false.
		if (!makeDirectory(this.nginxDirectory)) {
			return false;
		}
		if (!makeDirectory(this.logsDirectory)) {
			return false;
		}
		if (!makeDirectory(this.confDirectory)) {
			return false;
		}
		if (!makeDirectory(this.certDirectory)) {
			return false;
		}
		if (!makeDirectory(this.certTempDirectory)) {
			return false;
		}
		if (!makeDirectory(this.certTrustedDirectory)) {
			return false;
		}

		File rootCert = new File(this.certDirectory, NGINX_CACERT_FILENAME);
		File rootKey = new File(this.certDirectory, NGINX_CAKEY_FILENAME);
		// The CA is written only when one of the two files is missing. If either CA string is
		// still null, nothing is written and the task carries on without failing.
		if (!rootCert.exists() || !rootKey.exists()) {

			/* Use the new root keys */
			if (this.getCACert() != null && this.getCAKey() != null) {
				if (!generateFile(this.getCACert(), rootCert)) {
					return false;
				}
				if (!generateFile(this.getCAKey(), rootKey)) {
					return false;
				}
			}
		}

		if (!updateTrustedCerts()) {
			return false;
		}

		// The L makes the last multiplication a long: 30*24*3600 = 2,592,000 as an int, then times
		// 1000L gives 2,592,000,000 ms, which would exceed Integer.MAX_VALUE as an int.
		purgeTempCerts(30*24*3600*1000L);// 30 day 

		return true;
	}
	/**
	 * Refills the trusted folder from the system CA store plus the embedded list, but skips the
	 * work when the folder already holds enough entries.
	 */
	private synchronized boolean updateTrustedCerts()
	{
		TrustedCertificateManager manager = TrustedCertificateManager.getInstance();
		manager.load();
		Hashtable<String, X509Certificate> systemCerts = manager.getSystemCACertificates();
		ArrayList<String> trustedCerts = getTrustedCerts();
		//check trusted folder more than cert sources
		int certsCount = (systemCerts.size() + trustedCerts.size()) * 2;
		int trustedFileNumInFolder = getDirectoryFileNum(this.certTrustedDirectory);
		if(certsCount <= trustedFileNumInFolder) 
			return true;

		// Empties the folder first so a rebuild does not mix old entries with new ones. Only
		// regular files are removed.
		cleanNgxTrustedCerts();

		Enumeration<X509Certificate> in=systemCerts.elements();
		try
		{
			while(in.hasMoreElements())
			{
				X509Certificate cert=in.nextElement();
				// Rewraps the DER bytes as PEM. Base64.DEFAULT ends with a newline, so the END
				// marker starts on its own line.
				String rootCa = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT) + "-----END CERTIFICATE-----";
				Nginx.convertCACert(rootCa.getBytes("UTF-8"),this.certTrustedDirectory.getAbsolutePath());  
			}
			for (String trustCa : trustedCerts) {
				Nginx.convertCACert(trustCa.getBytes("UTF-8"),this.certTrustedDirectory.getAbsolutePath());  
			}
			Log.i(TAG, "Convert " + systemCerts.size() + " system certs and " + trustedCerts.size() + " trusted certs to trusted folder");
			return true;
		}
		catch(Exception e)
		{
			// Any failure while converting leaves the folder partly filled and returns false,
			// which makes doInBackground fail.
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Deletes files in the temp cert folder whose last-modified time is older than now minus
	 * purgeTime milliseconds. The result of each delete is not checked.
	 */
	private void purgeTempCerts(long purgeTime)
	{
		if (this.certTempDirectory.exists()) // Delete the old cache files
		{
			final long expireTs = (new Date()).getTime() - purgeTime; 
			File[] cachedFiles = this.certTempDirectory.listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.lastModified() < expireTs;
				}
			});

			if (cachedFiles != null) {
				Log.d(TAG, ">>>>> purgeTempCerts delete " + cachedFiles.length + " cert(s)");
				for (int i = 0; i < cachedFiles.length; i++) 
					cachedFiles[i].delete();
			}
		}
	}
	/**
	 * True when the directory already exists or mkdirs created it. A path that exists as a plain
	 * file also counts as present.
	 */
	private boolean makeDirectory(File dir) {
		if (dir.exists()) {
			return true;
		} else {
			return dir.mkdirs();
		}
	}
	/**
	 * Used for every generated file, not just nginx.conf. It copies in READ_BUFFER_SIZE chunks
	 * until read returns -1, logs then rethrows any IOException, and always closes the output. The
	 * input stays open for the caller to close.
	 */
	private void copyNginxConf(InputStream in, File nginxConf) throws IOException {
		Log.d(TAG, "copy nginx config dest:" + nginxConf.getPath());
		OutputStream nginxConfigWriter = null;
		try {
			nginxConfigWriter = new FileOutputStream(nginxConf);
			byte buffer[] = new byte[READ_BUFFER_SIZE];
			int read;

			while (true) {
				read = in.read(buffer);
				if (read < 0) {
					break;
				}
				nginxConfigWriter.write(buffer, 0, read);
			}
		} catch (IOException ex) {
			logger.severe(ex.toString());
			Log.d(TAG, "copy nginx config error:" + ex.toString());
			throw ex;
		} finally {
			if (nginxConfigWriter != null) {
				try {
					nginxConfigWriter.close();
				} catch (IOException ex) {
					logger.warning(ex.toString());
				}
			}
		}
	}

	public File getNginxConfLocation() 
	{
		return new File(this.confDirectory, NGINX_CONF_FILENAME);
	}
	public File getNginxPrefix() 
	{
		return this.nginxDirectory;
	}
	/**
	 * Writes the string as UTF-8 to the file and returns false instead of throwing on an encoding
	 * or I/O error.
	 */
	private boolean generateFile(String conf, File ouputFile)
	{
		InputStream is = null;
		boolean result = false;
		try {
			is = new ByteArrayInputStream(conf.getBytes("UTF-8"));  
			copyNginxConf(is, ouputFile);  
			result = true;			
		}
		catch (final UnsupportedEncodingException e) {
			Log.e(TAG, "can not generate " + ouputFile.getName() + ": " + e.getMessage());
		}
		catch (final IOException e) {
			Log.e(TAG, "can not generate " + ouputFile.getName() + ": " + e.getMessage());
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
					Log.e(TAG, "can not close input stream of " + ouputFile.getName() + ": " + e.getMessage());
				}
			}

		}
		Log.d(TAG, "generateFile result : " + result);
		return result;
	}
	/**
	 * Writes the embedded certificate to dp.crt only if the file is absent, so an existing file is
	 * left as is.
	 */
	private boolean generateDPCert()
	{
		File cert = new File(this.certDirectory, DIRECTPASS_CERT_FILENAME);
		if (cert.exists())
		{
			return true;
		}
		return generateFile(getDPCert(), cert);
	}
	/**
	 * Stops at the first failing step, in this order: directories, nginx.conf, mime.types, then
	 * dp.crt only when enableDP is set.
	 */
	public boolean generateNginxConfig(final boolean reload)
	{
		boolean result = false;
		if (!makeDirectory(this.nginxDirectory)) {
			result = false;
		} else if (!makeDirectory(this.confDirectory)) {
			result = false;
		} else if(!generateFile(this.getNginxConfig(reload), new File(this.confDirectory, NGINX_CONF_FILENAME))) {
			result = false;
		} else if (!generateFile(this.getMimeType(), new File(this.confDirectory, NGINX_MIMETYPES_FILENAME))) {
			result = false;
		} else if (this.enableDP && !generateDPCert()) {
			result = false;
		} else {
			result = true;
		}
		Log.d(TAG, "generateNginxConf reload : " + reload + " result : " + result);
		return result;
	}
	/**
	 * Returns the port the OS actually bound, or 0 if binding failed. Passing 0 makes the OS pick
	 * a free ephemeral port.
	 */
	private int probeListenPort(int port)
	{
		ServerSocket ss;
		try {
			ss = new ServerSocket(port);
			int lport = ss.getLocalPort();
			ss.close();
			return lport;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	private void updateListenPorts()
	{
		// A port that is busy probes as 0, which differs from the configured value, so a free
		// OS-assigned port replaces it. That new port is probed once and released before nginx
		// binds it.
		if(HTTP_PROXY_PORT != probeListenPort(HTTP_PROXY_PORT))
			HTTP_PROXY_PORT = probeListenPort(0);
		if(HTTPS_PROXY_PORT != probeListenPort(HTTPS_PROXY_PORT))
			HTTPS_PROXY_PORT = probeListenPort(0);
		Log.d(TAG, "updateListenPorts http: " + HTTP_PROXY_PORT + " https: " + HTTPS_PROXY_PORT);
	}
	private String getNginxConfig(final boolean reload)
	{
		String error_log_conf = "error_log  /dev/null  crit;";
		String acccess_log_conf = "access_log off;";
		// Full error and access logs are written only for non-production builds, and not on API 21
		// or 22. In every other case errors go to /dev/null at crit and access logging is off.
		if (!PackageChecker.isProduction() &&
				(Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.LOLLIPOP) &&
				(Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.LOLLIPOP_MR1)) {
			error_log_conf = "error_log  logs/error.log  debug;";
			acccess_log_conf = "\t\tlog_format yamato '[$time_local] [$request_time $upstream_response_time] [$request_length $bytes_sent] [$remote_addr] $status $request [$host] [$scheme $connection' '-' '$connection_requests]';\n     access_log logs/access.log yamato;\t\t\t\t\t\t\t\n";
		}
		String DP_ConfigStr = getDirectPassConfig(false);
		String TMMS_ConfigStr = getTMMSConfig();	
		// On reload the ports are left alone, so the rendered config keeps the ports from the last
		// non-reload render.
		if(!reload) updateListenPorts();
		return  "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" 
				+ "worker_processes  1;\t\t\t\t\t\t\t\t\t\t\t\t\n"  
				+ "pid        logs/nginx.pid;\t\t\t\t\t\t\t\t\t\t\n" 
				+ "daemon      off;\t\t\t\t\t\t\t\t\t\t\t\t\t\n" 
				+ "master_process off;\t\t\t\t\t\t\t\t\t\t\t\t\n" 
				+ error_log_conf 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\nworker_rlimit_nofile 4096;\t\t\t\t\t\t\t\t\t\t\n"  
				+ "events {worker_connections  1024;}\t\t\t\t\t\t\t\t\n"  
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\nhttp {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" + "\t\tsendfile\ton;\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\tkeepalive_timeout  30;\t\t\t\t\t\t\t\t\t\t\n" + "\t\tserver_names_hash_bucket_size 64;\t\t\t\t\t\t\t\n" 
				+ "\t\tinclude       mime.types;\t\t\t\t\t\t\t\t\t\n" + "\t\tdefault_type  application/octet-stream;\t\t\t\t\t\t\n" 
				+ "\t\tresolver " + PROXY_DNS_PRIMARY + " " + PROXY_DNS + " valid=3600s;\n"
				+ "\t\t" + acccess_log_conf + "\t\t\t\t\t\t\t\t\t\t\t\t\n"  
				+ "     client_max_body_size 0;\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\tserver {\t\t\t\t\t\t\t\t\t\t\t\t\t\n" 
				+ "\t\t\t\tlisten   "+"127.0.0.1:" + HTTP_PROXY_PORT +";\t\t\n"
				+ "\t\t\t\tlocation / {\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\t\t\t\t\t\t"+ getNginxGZIPConfig() +"\t\t\t\t\n"
				+ "\t\t\t\t\t\t\tproxy_pass      " + getProxyPassConfig() + ";\n"
				+ "\t\t\t\t\t\t\tproxy_buffers   256 16k;\t\t\t\t\n"  
				+ "\t\t\t\t\t\t\tproxy_buffer_size   16k;\t\t\t\t\n"
				+ "\t\t\t\t\t\t\tproxy_read_timeout \t180;\t\t\t\t\n"
				+ "\t\t\t\t\t\t\t" + DP_ConfigStr + "\t\t\t\t\t\n"
				+ "\t\t\t\t\t\t\t" + TMMS_ConfigStr + "\t\t\t\t\t\t\t\n"
				+ "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n"			
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" 
				+ "\t\t\t\tlocation /yamato_monitor { empty_gif;access_log\t\toff;} \n"					
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"  
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\tserver {\t\t\t\t\t\t\t\t\t\t\t\t\t\n"  
				+ "\t\t\t\tlisten   " + "127.0.0.1:" + HTTPS_PROXY_PORT + " default ssl;\t\n" 
				+ "\t\t\t\t" + getHTTPsConfig() + "\t\t\t\t\t\t\t\t\n"
				+ "\t\t\t\tlocation / {\t\t\t\t\t\t\t\t\t\t\n" 
				+ "\t\t\t\t\t"+ getNginxGZIPConfig()+"\t\t\t\t\t\t\n"
				+ "\t\t\t\t\tproxy_pass      " + getProxyPassConfig() + ";\t\t\n" 
				+ "\t\t\t\t\tproxy_buffers   256 16k;\t\t\t\t\t\t\n"  
				+ "\t\t\t\t\tproxy_buffer_size   16k;\t\t\t\t\t\t\n"
				+ "\t\t\t\t\tproxy_read_timeout \t180;\t\t\t\t\t\t\n"
				+ "\t\t\t\t\t" + DP_ConfigStr + "\t\t\t\t\t\t\t\n" 
				+ "\t\t\t\t\t" + TMMS_ConfigStr + "\t\t\t\t\t\t\t\t\t\n" 
				+ "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n"  +"\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" 
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\t" + getDirectPassHeaderConfig() + "\t\t\t\t\t\t\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
	}

	/**
	 * Does a single read of at most min(available, max) bytes and decodes them with the platform
	 * default charset. A file larger than max is cut off, and an unreadable or empty file gives
	 * null.
	 */
	private static String readFromFile(File f, int max) {
		String ret = null; 
		if (!f.canRead()) return ret; 
		FileInputStream s = null;
		try {
			int rd;
			s = new FileInputStream(f);
			byte[] buffer = new byte[max];

			rd = s.read(buffer, 0, java.lang.Math.min(s.available(), max));
			Log.d(TAG, "readFromFile input stream read:" + rd);
			if (rd > 0) {
				ret = new String(buffer, 0, rd);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	/**
	 * Uses the stored CA files when both exist. Otherwise it clears the temp certs and the files
	 * in certDirectory, then asks Nginx.getRootCA for a new pair. The strings are set only when
	 * that call returns 0, using the lengths it writes into l1 and l2.
	 */
	private void updateRootCA()
	{
		File rootCert = new File(this.certDirectory, NGINX_CACERT_FILENAME);
		File rootKey = new File(this.certDirectory, NGINX_CAKEY_FILENAME);
		if (rootCert.exists() && rootKey.exists()) {
			this.caCert = readFromFile(rootCert, ROOTCA_BUFFER_SIZE);
			this.caKey = readFromFile(rootKey, ROOTCA_BUFFER_SIZE);
		} else {
			cleanNgxTempCerts();
			cleanNgxRootCA();
			byte[] buffer1 = new byte[ROOTCA_BUFFER_SIZE];
			byte[] buffer2 = new byte[ROOTCA_BUFFER_SIZE];
			int[] l1 = new int[1];
			int[] l2 = new int[1];
			if (Nginx.getRootCA(buffer1, l1, buffer2, l2) == 0) {
				Log.d(TAG, "certLen:"+l1[0] + " keyLen:" + l2[0]);
				this.caCert = new String(buffer1, 0, l1[0]);
				this.caKey = new String(buffer2, 0, l2[0]);
			}
		}
		Log.d(TAG, "caCert:" + caCert);
		Log.d(TAG, "caKey loaded:" + (caKey != null));
	}
	/**
	 * Static cache of the PEM text, filled by updateRootCA and shared across instances.
	 */
	private static String caCert=null;
	private static String caKey=null;

	/**
	 * Reads only the cached caCert and does not load it, so it returns false until getCACert or
	 * getCAKey has run. It also returns false on parse errors. Matching is case-insensitive:
	 * "SHA1withRSA" gives true, "SHA256withRSA" gives false.
	 */
	public boolean isSHA1Used() {
		Log.d("SHA2","isSHA1Used");

		if(caCert==null || caKey==null)
			return false;

		try
		{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(caCert.getBytes(Charset.forName("UTF-8")));
			X509Certificate x509 = (X509Certificate) cf.generateCertificate(in);
			String signer=   x509.getSigAlgName();
			boolean isUsed=false;
			if(signer!=null && signer.toLowerCase().contains("sha1"))
				isUsed=true;

			Log.d("SHA2","getSigAlgName:"+ x509.getSigAlgName());

			return isUsed;
		}
		catch(CertificateException e)
		{
			e.printStackTrace();  
		}
		catch(Exception e)
		{
			e.printStackTrace();  
		}

		return false;
	}
	/**
	 * Loads both CA strings on first use through updateRootCA. It may still return null if neither
	 * the files nor the native call produced a value.
	 */
	public synchronized String getCACert() {
		if(caCert==null)
			updateRootCA();
		return caCert;
	}
	private synchronized String getCAKey() {
		if(caKey==null)
			updateRootCA();
		return caKey;
	}

	/**
	 * Builds a new one-element list of embedded PEM text on each call. updateTrustedCerts adds it
	 * to the system certs.
	 */
	private ArrayList<String> getTrustedCerts() {
		ArrayList<String> ret = new ArrayList<String>();
		ret.add(
				"-----BEGIN CERTIFICATE-----\n" +
						"MIICPDCCAaUCEHC65B0Q2Sk0tjjKewPMur8wDQYJKoZIhvcNAQECBQAwXzELMAkG\n" +
						"A1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMTcwNQYDVQQLEy5DbGFz\n" +
						"cyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTk2\n" +
						"MDEyOTAwMDAwMFoXDTI4MDgwMTIzNTk1OVowXzELMAkGA1UEBhMCVVMxFzAVBgNV\n" +
						"BAoTDlZlcmlTaWduLCBJbmMuMTcwNQYDVQQLEy5DbGFzcyAzIFB1YmxpYyBQcmlt\n" +
						"YXJ5IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MIGfMA0GCSqGSIb3DQEBAQUAA4GN\n" +
						"ADCBiQKBgQDJXFme8huKARS0EN8EQNvjV69qRUCPhAwL0TPZ2RHP7gJYHyX3KqhE\n" +
						"BarsAx94f56TuZoAqiN91qyFomNFx3InzPRMxnVx0jnvT0Lwdd8KkMaOIG+YD/is\n" +
						"I19wKTakyYbnsZogy1Olhec9vn2a/iRFM9x2Fe0PonFkTGUugWhFpwIDAQABMA0G\n" +
						"CSqGSIb3DQEBAgUAA4GBALtMEivPLCYATxQT3ab7/AoRhIzzKBxnki98tsX63/Do\n" +
						"lbwdj2wsqFHMc9ikwFPwTtYmwHYBV4GSXiHx0bH/59AhWM1pF+NEHJwZRDmJXNyc\n" +
						"AA9WjQKZ7aKQRUzkuxCkPfAyAw7xzvjoyVGM5mKf5p/AfbdynMk2OmufTqj/ZA1k\n" +
				"-----END CERTIFICATE-----"
				);
		return ret;
	}
	/**
	 * Returns an empty string unless enableDP is set. Otherwise it returns the DirectPass upstream
	 * and HTTPS server block that getNginxConfig places after the two main servers.
	 */
	private String getDirectPassHeaderConfig()
	{
		String conf = "";
		if (this.enableDP)
		{
			conf = "\n"
					+ "\t\t\t" + genDirectPassHeaderConfig(true) + "\t\t\t\n";
		}
		return conf;
	}
	/**
	 * The CA paths are given relative to nginx.conf and point at the files doInBackground writes
	 * under conf/certs. The temp and trusted folders use absolute paths. ssl_force_v12_url is
	 * added only with enableDP and a non-empty DP_SERVER.
	 */
	private String getHTTPsConfig()
	{
		String dpCertConf = "";
		if (this.enableDP && DP_SERVER != null && DP_SERVER.length() > 0) {
			dpCertConf = "ssl_force_v12_url "+ DP_SERVER +";";
		}
		return 
				" \t\t\t\t\t\t\t\t\t\t\t\t\t\n" 
						+ "\t\t\t\tssl on;\t\t\t\t\t\t\t\t\t\t\n" 
						+ "\t\t\t\tssl_bump on;\t\t\t\t\t\t\t\t\n" 
						+ "\t\t\t\tssl_cert_cache_file on;\t\t\t\t\t    \n" 
						+ "\t\t\t\tssl_certs_temp "+this.certTempDirectory+";\n" 
						+ "\t\t\t\tssl_bump_mimic_server on; \t\t\t\t\t\n" 
						+ "\t\t\t\tssl_bump_verify_server on;\t\t\t\t\t\n" 
						+ "              ssl_trusted_server_cas " +this.certTrustedDirectory+"; \n" 
						+ "\t\t\t\tssl_certificate certs/"+NGINX_CACERT_FILENAME+";\t\t\t\n" 
						+ "\t\t\t\tssl_certificate_key certs/"+NGINX_CAKEY_FILENAME+";\t\t\n" 
						+ "\t\t\t\tssl_ciphers  HIGH:!aNULL:!MD5;\t\t\t\t\n" 
						+ "\t\t\t    "+dpCertConf+"\t\t\t\t\t\t\t\n"
						;  
	}

	/**
	 * With enableDP it injects the version-info script, plus the remote script tag unless http is
	 * true, once into each page. Without it only sub_filter_once off is emitted. The DP_SERVER
	 * value is logged at error level on every call.
	 */
	private String getDirectPassConfig(boolean http) {
		Log.e(TAG, "DP Server: " + DP_SERVER);
		String script_version_info = "<script type=\"text/javascript\">var yamatoInfo={" +
				"proxyType:\"android\"," +
				"proxyVersion:\"" + VersionInfo.getFullVerString() + "\"," +
				"PID:\"" + MUPAccount.pID + "\"" +
				"}</script>";
		String script_tag = "<script src=\"https://"+ DP_SERVER +"/extensionFrame/content_script.js\"></script>";
		if (http) script_tag = "";
		return enableDP ? 
				"\t\t\t\t\t\t\tsub_filter   >\t\t\t\t\t\t\t\t\n" + 
						"\t\t\t\t\t\t\t'>" + script_version_info + script_tag + "';\t\t\t\t\t\t\t\t\n" + 
						"\t\t\t\t\t\t\tsub_filter_once on;\t\t\t\t\t\t\t\n" + 
						"\t\t\t\t\t\t\tinject_if_no_head '<head>"+ script_version_info + script_tag + "</head><';\t\n"
						: 
							"\t\t\t\t\tsub_filter_once off;\t\t\t\n";
	}
	/**
	 * Returns an empty string when DP_SERVER is null or empty. Otherwise it builds an upstream
	 * named after DP_SERVER with keepalive 10, and a loopback server that matches that name.
	 * Because proxy_pass uses $host, requests to that host can resolve to the upstream group. The
	 * HTTP/1.1 and empty Connection header let the keepalive pool be reused.
	 */
	private String genDirectPassHeaderConfig(boolean https) {
		if ((DP_SERVER==null) || (DP_SERVER.length()==0)) return "";
		String ret = "";
		int port = HTTP_PROXY_PORT;
		String httpsConf = "";
		String dpConfHeader = "";
		String dpConfHttps = "";
		// Only the HTTPS variant adds the SSL block, the MUPAccount identity headers and upstream
		// certificate checks against dp.crt. It also switches to HTTPS_PROXY_PORT, where the main
		// server is marked default, so other hosts still go there.
		if (https) {
			port = HTTPS_PROXY_PORT;
			httpsConf = getHTTPsConfig();
			dpConfHeader = "\t\t\t\tproxy_set_header X-YAMATO-AUTHKEY " + MUPAccount.authKey + ";\t\n" +
					"\t\t\t\tproxy_set_header X-YAMATO-ACCOUNTID " + MUPAccount.accountID + ";\t\n" +
					"\t\t\t\tproxy_set_header X-YAMATO-PID " + MUPAccount.pID + ";\t\t\n" +
					"\t\t\t\tproxy_set_header X-YAMATO-LOCALE " + MUPAccount.locale + ";\t\n" +
					"\t\t\t\tproxy_set_header X-YAMATO-GUID " + MUPAccount.deviceGUID + ";\t\n"
					;
			dpConfHttps = 
					"\t\t\t\tproxy_ssl_verify on;\t\t\t\t\t\t\t\n" +
							"\t\t\t\tproxy_ssl_ciphers DEFAULT:!EXPORT;\t\t\t\t\n" +
							"\t\t\t\tproxy_ssl_verify_depth 3;\t\t\t\t\t\t\n" +
							"\t\t\t\tproxy_ssl_trusted_certificate certs/"+DIRECTPASS_CERT_FILENAME+";\n";

		}
		// true drops the remote script tag inside this block.
		String dp_Config = getDirectPassConfig(true);
		ret += "   \tupstream " + DP_SERVER + " {                    \n" +
				"\t\t\tserver " + DP_SERVER + ":443;\t\t\t\t\n" +
				" \t\tkeepalive 10;\t\t\t\t\t\t\t\n" +
				"\t  \t}\t\t\t\t\t\t\t\t\t\t\t\n";
		ret += 
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
						"\t\tserver {\t\t\t\t\t\t\t\t\t\n" +
						"\t\t\tlisten       127.0.0.1:" + port + ";\t\t\t\n" +
						"\t\t\tserver_name  " + DP_SERVER + ";\t\t\n" + 
						"\t\t\t" + httpsConf + "\t\t\t\t\t\t\t\n" +
						"\t\t\tlocation / {\t\t\t\t\t\t\t\t\t\n" +
						"\t\t\t\t\t" + getNginxGZIPConfig() + "\t\t\t\t\n" + 
						"\t\t\t\tproxy_pass      " + getProxyPassConfig() + ";\t\n" +
						"\t\t\t\tproxy_buffers   256 16k;\t\t\t\t\t\t\n" +
						"\t\t\t\tproxy_buffer_size   16k;\t\t\t\t\n" +
						"\t\t\t\tproxy_max_temp_file_size        0k;\t\t\n" +
						"\t\t\t\tproxy_http_version 1.1;\t\t\t\t\t\n" +
						"\t\t\t\tproxy_set_header Connection \"\";\t\t\n" + 
						"\t\t\t\t" + dpConfHeader + "\t\t\t\t\t\t\t\n" +
						"\t\t\t\t" + dpConfHttps + "\t\t\t\t\t\t\t\t\n" +
						"\t\t\t\t" + dp_Config + "\t\t\t\t\t\n" +
						"\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" +
						"\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\n"
						;
		return ret;
	}
	private String getTMMSConfig(){
		String ret = "";
		// Emits url_inspect on or off depending on the static flag set by checkEnableProduct.
		if(enableTMMS) //Enable on/off from db directly
		{
			ret += "\t\t\t\t\turl_inspect on;\t\t\t\t\t\t\t\n";
		}
		else{
			ret += "\t\t\t\t\turl_inspect off;\t\t\t\t\t\t\n";
		}
		return ret;
	}
	private String getDPCert() {
		return "-----BEGIN CERTIFICATE-----\n" +
				"MIIFujCCA6KgAwIBAgIJALtAHEP1Xk+wMA0GCSqGSIb3DQEBBQUAMEUxCzAJBgNV\n" +
				"BAYTAkNIMRUwEwYDVQQKEwxTd2lzc1NpZ24gQUcxHzAdBgNVBAMTFlN3aXNzU2ln\n" +
				"biBHb2xkIENBIC0gRzIwHhcNMDYxMDI1MDgzMDM1WhcNMzYxMDI1MDgzMDM1WjBF\n" +
				"MQswCQYDVQQGEwJDSDEVMBMGA1UEChMMU3dpc3NTaWduIEFHMR8wHQYDVQQDExZT\n" +
				"d2lzc1NpZ24gR29sZCBDQSAtIEcyMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIIC\n" +
				"CgKCAgEAr+TufoskDhJuqVAtFkQ7kpJcyrhdhJJCEyq8ZVeCQD5XJM1QiyUqt2/8\n" +
				"76LQwB8CJEoTlo8jE+YoWACjR8cGp4QjK7u9lit/VcyLwVcfDmJlD909Vopz2q5+\n" +
				"bbqBHH5CjCA12UNNhPqE21Is8w4ndwtrvxEvcnifLtg+5hg3Wipy+dpikJKVyh+c\n" +
				"6bM8K8vzARO/Ws/BtQpgvd21mWRTuKCWs2/iJneRjOBiEAKfNA+k1ZIzUd6+jbqE\n" +
				"emA8atufK+ze3gE/bk3lUIbLtK/tREDFylqM2tIrfKjuvqblCqoOpd8FUrdVxyJd\n" +
				"MmqXl2MT28nbeTZ7hTpKxVKJ+STnnXepgv9VHKVxaSvRAiTysybUa9oEVeXBCsdt\n" +
				"MDeQKuSeFDNeFhdVxVu1yzSJkvGdJo+hB9TGsnhQ2wwMC3wLjEHXuendjIj3o02y\n" +
				"MszYF9rNt85mndT9Xv+9lz4pded+p2JYryU0pUHHPbwNUMoDAw8IWh+Vc3hiv69y\n" +
				"FGkOpeUDDniOJihC8AcLYiAQZzlG+qkDzAQ4embvIIO1jEpWjpEA/I5cgt6IoMPi\n" +
				"aG59je883WX0XaxR7ySArqpWl2/5rX3aYT+YdzylkbYcjCbaZaIJbcHiVOO5ykxM\n" +
				"gI93e2CaHt+28kgeDrpOVG2Y4OGiGqJ3UM/EY5LsRxmd6+ZrzsECAwEAAaOBrDCB\n" +
				"qTAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUWyV7\n" +
				"lqRlUX64OfPAeGZe6Drn8O4wHwYDVR0jBBgwFoAUWyV7lqRlUX64OfPAeGZe6Drn\n" +
				"8O4wRgYDVR0gBD8wPTA7BglghXQBWQECAQEwLjAsBggrBgEFBQcCARYgaHR0cDov\n" +
				"L3JlcG9zaXRvcnkuc3dpc3NzaWduLmNvbS8wDQYJKoZIhvcNAQEFBQADggIBACe6\n" +
				"45R88a7A3hfm5djV9VSwg/S7zV4Fe0+fdWavPOhWfvxyeDgD2StiGwC5+OlgzczO\n" +
				"UYrHUDFu4Up+GC9pWbY9ZIEr44OE5iKHjn3g7gKZYbge9LgriBIWhMIxkziWMaa5\n" +
				"O1M/wySTVltpkuzFwbs4AOPsF6m43Md8AYOfMke6UiI0HTJ6CVanfCU2qT1L2sCC\n" +
				"bwq7EsiHSycR+R4tx5M/nttfJmtS2S6K8RTGRI0Vqbe/vd6mGu6uLftIdxf+u+yv\n" +
				"GPUqUfA5hJeVbG4bwyvEdGB5JbAKJ9/fXtI5z0V9QkvfsywexcZdylU6oJxpmo/a\n" +
				"77KwPJ+HbBIrZXAVUjEaJM9vMSNQH4xPjyPDdEFjHFWoFN0+4FFQz/EbMFYOkrCC\n" +
				"hdiDyyJkvC24JdVUorgG6q2SpCSgwYa1ShNqR88uC1aVVMvOmttqtKay20EIhid3\n" +
				"92qgQmwLOM7XdVAyksLfKzAiSNDVQTglXaTpXZ/GlHXQRf0wl0OPkKsKx4ZzYEpp\n" +
				"Ld6leNcG2mqeSz53OiATIgHQv2ieY2BrNU0LbbqhPcCT4H8js1WtciVORvnSFu+w\n" +
				"ZMEBnunKoGqYDs/YYPIvSbjkQuE4NRb0yG5P94FW6LqjviOvrv1vA+ACOzB2+htt\n" +
				"Qc8Bsem4yWb02ybzOqR08kkkW8mw0FfB+j564ZfJ\n" +
				"-----END CERTIFICATE-----";
	}
	/**
	 * Written to conf/mime.types and pulled in by the include line in nginx.conf. Unlisted
	 * extensions fall back to default_type.
	 */
	private String getMimeType() {
		return "types {" +
				"text/html                             html htm shtml;" +
				"text/css                              css;" +
				"text/xml                              xml;" +
				"image/gif                             gif;" +
				"image/jpeg                            jpeg jpg;" +
				"application/javascript                js;" +
				"application/atom+xml                  atom;" +
				"application/rss+xml                   rss;" +
				"text/mathml                           mml;" +
				"text/plain                            txt;" +
				"text/vnd.sun.j2me.app-descriptor      jad;" +
				"text/vnd.wap.wml                      wml;" +
				"text/x-component                      htc;" +
				"image/png                             png;" +
				"image/tiff                            tif tiff;" +
				"image/vnd.wap.wbmp                    wbmp;" +
				"image/x-icon                          ico;" +
				"image/x-jng                           jng;" +
				"image/x-ms-bmp                        bmp;" +
				"image/svg+xml                         svg svgz;" +
				"image/webp                            webp;" +
				"application/font-woff                 woff;" +
				"application/java-archive              jar war ear;" +
				"application/json                      json;" +
				"application/mac-binhex40              hqx;" +
				"application/msword                    doc;" +
				"application/pdf                       pdf;" +
				"application/postscript                ps eps ai;" +
				"application/rtf                       rtf;" +
				"application/vnd.ms-excel              xls;" +
				"application/vnd.ms-fontobject         eot;" +
				"application/vnd.ms-powerpoint         ppt;" +
				"application/vnd.wap.wmlc              wmlc;" +
				"application/vnd.google-earth.kml+xml  kml;" +
				"application/vnd.google-earth.kmz      kmz;" +
				"application/x-7z-compressed           7z;" +
				"application/x-cocoa                   cco;" +
				"application/x-java-archive-diff       jardiff;" +
				"application/x-java-jnlp-file          jnlp;" +
				"application/x-makeself                run;" +
				"application/x-perl                    pl pm;" +
				"application/x-pilot                   prc pdb;" +
				"application/x-rar-compressed          rar;" +
				"application/x-redhat-package-manager  rpm;" +
				"application/x-sea                     sea;" +
				"application/x-shockwave-flash         swf;" +
				"application/x-stuffit                 sit;" +
				"application/x-tcl                     tcl tk;" +
				"application/x-x509-ca-cert            der pem crt;" +
				"application/x-xpinstall               xpi;" +
				"application/xhtml+xml                 xhtml;" +
				"application/zip                       zip;" +
				"application/octet-stream              bin exe dll;" +
				"application/octet-stream              deb;" +
				"application/octet-stream              dmg;" +
				"application/octet-stream              iso img;" +
				"application/octet-stream              msi msp msm;" +
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document    docx;" +
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet          xlsx;" +
				"application/vnd.openxmlformats-officedocument.presentationml.presentation  pptx;" +
				"audio/midi                            mid midi kar;" +
				"audio/mpeg                            mp3;" +
				"audio/ogg                             ogg;" +
				"audio/x-m4a                           m4a;" +
				"audio/x-realaudio                     ra;" +
				"video/3gpp                            3gpp 3gp;" +
				"video/mp4                             mp4;" +
				"video/mpeg                            mpeg mpg;" +
				"video/quicktime                       mov;" +
				"video/webm                            webm;" +
				"video/x-flv                           flv;" +
				"video/x-m4v                           m4v;" +
				"video/x-mng                           mng;" +
				"video/x-ms-asf                        asx asf;" +
				"video/x-ms-wmv                        wmv;" +
				"video/x-msvideo                       avi;" +
				"}";
	}
	/**
	 * The same gunzip snippet goes into each proxied location.
	 */
	private String getNginxGZIPConfig() {
		String GZIP_CONFIG =
				"\t\t\tgunzip on;\t\t\t\t\n"
						+   "\t\t\tgunzip_buffers  256 16k;\t\n";
		return GZIP_CONFIG;
	}
	/**
	 * Forwards to the scheme and Host of the incoming request, so upstream names are looked up
	 * through the configured resolver unless an upstream group matches.
	 */
	private String getProxyPassConfig() {
		return "$scheme://$host";
	}
	/**
	 * Resets both flags, then sets them from the product list. A name containing "directpass" is
	 * checked before "tmms", so a name with both only counts as directpass. When authKey equals
	 * the literal "X-YAMATO-AUTHKEY", directpass also needs one of the two module entries enabled
	 * in the database. A null authKey does not match.
	 */
	public void checkEnableProduct(Context ctx) {
		// Resets both flags first, so a product missing from the list, or a null list, leaves it
		// disabled.
		enableTMMS = false; 
		enableDP = false;

		// Both lookups run on every call even when no directpass entry exists. Their only use is
		// the authKey check below.
		boolean isTestAPP = VpnSqliteAdapter.getInstance(ctx).getProductEnableFromDB("com.pelsavio.vpn.module");
		boolean isTestDPAPP = VpnSqliteAdapter.getInstance(ctx).getProductEnableFromDB("com.pelsavio.vpn.directpass");
		Log.d(TAG, "isTestAPP : " + isTestAPP + " isTestDPAPP : " + isTestDPAPP );
		ArrayList<com.pelsavio.vpn.common.VpnSqliteAdapter.ProductInfo> ps = VpnSqliteAdapter.getInstance(ctx).getProductList();
		if (null != ps) {
			for (com.pelsavio.vpn.common.VpnSqliteAdapter.ProductInfo p : ps) {
				if (p.productName.contains("directpass")) {
					if (p.isEnable){
						if ("X-YAMATO-AUTHKEY".equals(MUPAccount.authKey)){
							if (isTestAPP || isTestDPAPP)
							{
								enableDP = true;
							}
						}else{
							enableDP = true;
						}
					}
				} else if (p.productName.contains("tmms")) {
					if (p.isEnable)
						enableTMMS = true;
				}
			}
		}
		Log.d(TAG, "product status >>> dp : " + enableDP + " tmms : " + enableTMMS);
	}
	/**
	 * Counts files and subfolders alike, and gives 0 for a missing path or a non-directory.
	 */
	private int getDirectoryFileNum(File directory) {
		int fileNums = 0;
		if (directory != null && directory.exists() && directory.isDirectory()) {
			String[] children = directory.list(); //files + folders
			if (children != null) {
				fileNums = children.length;
			}
		}

		Log.d(TAG, ">>>>> directory " + directory.getAbsolutePath() + " has " + fileNums + " files");
		return fileNums;
	}
	/**
	 * Deletes only regular files. Subfolders and their contents stay, which keeps temp and
	 * trustedca intact when certDirectory is cleaned.
	 */
	private void cleanDirectoryFiles(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			Log.d(TAG, ">>>>> clean directory files:" + directory.getAbsolutePath());  
			String[] children = directory.list(); //files + folders
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File f = new File(directory, children[i]);
					if (f.isFile()) f.delete();
				}            
			}

		}
	}
	public void cleanNgxTempCerts() {
		this.cleanDirectoryFiles(this.certTempDirectory);    
	}
	/**
	 * Also removes dp.crt and any other file directly in certDirectory.
	 */
	private void cleanNgxRootCA() {
		this.cleanDirectoryFiles(this.certDirectory);    
	}
	private void cleanNgxTrustedCerts() {
		this.cleanDirectoryFiles(this.certTrustedDirectory);    
	}
	public void cleanNgxLogs() {
		this.cleanDirectoryFiles(this.logsDirectory);  
	}
	/**
	 * Reports the ports as they are now, for example "http:35428 https:35429", which may be
	 * OS-assigned values from updateListenPorts.
	 */
	public String getProxyPorts() {
		StringBuilder sb = new StringBuilder();
		sb.append("http:"); sb.append(HTTP_PROXY_PORT);
		sb.append(" https:"); sb.append(HTTPS_PROXY_PORT);
		Log.d(TAG, "getProxyPorts: " + sb.toString() );
		return sb.toString();
	}
}
