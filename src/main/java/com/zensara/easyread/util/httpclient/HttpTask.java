/*
 * Downloads the body of an HTTP GET or POST into a file on a background AsyncTask and reports
 * start, progress and finish to a listener. Each get or post call resets the status fields, picks
 * the target file name and starts a fresh inner task, which builds its own client. All tasks share
 * one static context holding a cookie store, so cookies carry across requests and instances. A GET
 * can resume an existing file through a Range header. The task writes status code, error and
 * progress back into the outer fields, which the accessors and getResponseString read once
 * onTaskFinished has fired.
 */
package com.zensara.easyread.util.httpclient;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

import com.zensara.pref.Pref;
import com.zensara.util.httpclient.HttpTaskSSLSocketFactory;
import com.zensara.util.httpclient.RequestParams;

public class HttpTask {

	/**
	 * Static and created only by the first constructor, so every instance shares one cookie store
	 * for the life of the process.
	 */
	private static HttpContext m_httpContext = null;
	private String m_url = "";
	private String m_userAgent = "";
	private RequestParams m_params = null;
	private String m_saveFilePath = "";
	private String m_saveFileName = "http_download.dat"; // default
	private boolean m_resumeFromBreakPoint = false;
	private boolean m_autoRedirection = true;
	/**
	 * 0 on success; otherwise -1 for any exception, -3 for a 302 while redirects are off, or the
	 * negated status code, e.g. 404 becomes -404.
	 */
	private int m_error = 0;
	private int m_statusCode = 0;
	/**
	 * Whole percent; onPostExecute sets it to 100 whether the request succeeded or not.
	 */
	private int m_progress = 0;
	/**
	 * Set by clear() and reset in onPostExecute; cancel() only interrupts the AsyncTask while it
	 * is true.
	 */
	private boolean m_doing = false;
	private boolean m_cancel = false;
	private HttpTaskListener m_listener = null;
	private HttpSyncTask m_httpSyncTask = null;
	
	public HttpTask(String saveFilePath, HttpTaskListener listener)	{
		m_saveFilePath = saveFilePath;
		m_listener = listener;
		if (m_httpContext == null) {
			CookieStore cookieStore = new BasicCookieStore();
			m_httpContext = new SyncBasicHttpContext(new BasicHttpContext());
			m_httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
	}
	
	public void releaseTaskListener() {
		m_listener = null;
	}
	
	public void setUserAgent(String agent) { 
		m_userAgent = agent; 
	}
	
	public void setResumeFromBreakPoint(boolean resume) { 
		m_resumeFromBreakPoint = resume; 
	}
	
	public void setAutoRedirection(boolean autoRedirection) {
		m_autoRedirection = autoRedirection;
	}
	
	public void setSaveFilePath(String path) { 
		// An empty path is ignored and the earlier path kept.
		if (path.length() > 0) 
			m_saveFilePath = path; 
	}
	
	public String saveFilePath() {
		return m_saveFilePath;
	}
	
	public String fileName() {
		return m_saveFileName;
	}
	
	public String absoluteFilePath() {
		return m_saveFilePath + "/" + m_saveFileName;
	}
	
	public int statusCode() { 
		return m_statusCode; 
	}
	
	public int progress() { 
		return m_progress; 
	}

	public String url() { 
		return m_url; 
	}
	
	/**
	 * Reads the whole saved file into memory and decodes it with the platform default charset.
	 * Returns "" if the file is missing or a read fails, so call it only after the task has
	 * finished writing.
	 */
	public String getResponseString() {
		String content = "";
		try {
			InputStream inputStream = new BufferedInputStream(new FileInputStream(m_saveFilePath + "/" + m_saveFileName));
			byte[] bytes = new byte[2048];
			int count;
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			while ((count = inputStream.read(bytes)) != -1) {
				arrayOutputStream.write(bytes, 0, count);
			}
			inputStream.close();
			arrayOutputStream.close();
			content = new String(arrayOutputStream.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}

	public boolean get(String url) { 
		return get(url, "");
	}

	/**
	 * Always returns true; any failure reaches the caller later, through the error passed to
	 * onTaskFinished. GET or POST is chosen in doInBackground by whether m_params is null, and
	 * onPostExecute clears it, so a get after a finished post sends a GET.
	 */
	public boolean get(String url, String fileName) {
		clear();
		setFileName(fileName);
		m_url = url;
		// A new AsyncTask is needed for each request because an AsyncTask instance can be executed
		// only once; its constructor also builds a new client.
		m_httpSyncTask = new HttpSyncTask();
		m_httpSyncTask.execute();
		return true;
	}

	public boolean post(String url, RequestParams params) {
		return post(url, params, "");
	}

	public boolean post(String url, RequestParams params, String fileName) {
		clear();
		setFileName(fileName);
		m_url = url;
		m_params = params;
		m_httpSyncTask = new HttpSyncTask();
		m_httpSyncTask.execute();
		return true;
	}
	
	public void cancel() {
		// The flag is also checked before the request is sent and between buffer reads, and it
		// suppresses the listener callbacks.
		m_cancel = true;
		if (m_doing && m_httpSyncTask != null)
			m_httpSyncTask.cancel(true);
	}

	private void clear() {
		m_statusCode = 0;
		m_progress = 0;
		m_error = 0;
		m_doing = true;
		m_cancel = false;
	}

	private void setFileName(String fileName) {
		if (fileName.length() > 0)
			m_saveFileName = fileName;
		else
			m_saveFileName = "http_download.dat";
	}
	
	class HttpSyncTask extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Socket read timeout in milliseconds, i.e. 30 seconds.
		 */
		private static final int socketTimeout = 30000;
		private DefaultHttpClient m_httpClient;
		/**
		 * Bytes read from this response only, not counting bytes already on disk.
		 */
		private long m_writted = 0;

		HttpSyncTask() {
			createHttpClient();
		}

		protected Integer doInBackground(Void... unUsed) {
			try {
				HttpUriRequest request;
				File out = new File(m_saveFilePath, m_saveFileName);
				long breakPointSize = 0;
				int offset = 0;
				if (m_params == null) {
					HttpGet get = new HttpGet(m_url);
					request = get;
					if (m_resumeFromBreakPoint) {
						breakPointSize = out.length(); // 断点续传长度
						if (breakPointSize > 0) {
							// request one byte before the end; it is skipped when writing
							breakPointSize -= 1;
							get.addHeader("Range", String.format("bytes=%d-", breakPointSize));
							offset = 1;
						}
					}
				} else {
					request = new HttpPost(m_url);
					((HttpPost) request).setEntity(m_params.getEntity());
				}
				if (m_cancel) return 0;
				if (m_userAgent.length() > 0)
					request.setHeader("user-agent", m_userAgent);
				request.setHeader("Cache-Control", "no-cache");
				request.setHeader("Accept-Encoding", "gzip");
				m_httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
				HttpResponse response = m_httpClient.execute(request, m_httpContext);
				// Length of the received body, for a 206 the length of the range; when unknown it
				// is not positive and no progress is published.
				Long total = response.getEntity().getContentLength();
				m_statusCode = response.getStatusLine().getStatusCode();
				if (m_statusCode < 300) {
					// With resume on but an empty file no Range was sent, and appending to an
					// empty file writes the same bytes as a fresh write.
					boolean append = m_resumeFromBreakPoint;
					if (offset > 0 && m_statusCode != 206) {
						// the server sent the whole content, so rewrite the file
						append = false;
						offset = 0;
						breakPointSize = 0;
					}
					OutputStream os = new FileOutputStream(out, append);
					InputStream responseStream = response.getEntity().getContent();
					InputStream decodedStream;
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					// gzip was requested above, but the body is decoded only when the server marks
					// it as gzip.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
						decodedStream = new GZIPInputStream(responseStream);
					} else {
						decodedStream = new BufferedInputStream(responseStream);
					}
					byte[] buffer = new byte[20480]; // 20K
					int count, progress;
					m_writted = 0;
					while ((count = decodedStream.read(buffer)) != -1)	{
						if (m_cancel) {
							request.abort();
							break;
						}
						// offset is nonzero only on the first write of a resumed download.
						os.write(buffer, offset, count-offset);
						offset = 0;
						m_writted += count;
						if (total > 0) {
							// Example: breakPointSize 999, total 501, 250 bytes read gives (1249 *
							// 100) / 1500 = 83; progress is published only when this whole percent
							// changes.
							progress = (int) ((m_writted + breakPointSize)* 100
									/ (total + breakPointSize));
							if (m_progress != progress) {
								m_progress = progress;
								publishProgress(m_progress);
							}
						}
					}
					// After a cancel the request was aborted instead, so the decoded stream is
					// closed only on a normal end.
					if (!m_cancel)
						decodedStream.close();
					os.flush();
					os.close();
				} else if (m_statusCode == 302 && !m_autoRedirection) {
					m_error = -3;
				} else if (m_statusCode == 416) {
					// 416 means the requested range could not be served, so the partial file is
					// deleted and a later resume starts from zero.
					out.delete();
					m_error = m_statusCode * (-1);
				} else {
					m_error = m_statusCode * (-1);
				}
			} catch (Exception e) {
				// Any exception, including one caused by the abort, sets -1; bytes already written
				// stay in the file.
				m_error = -1;
				e.printStackTrace();
			}
			// The result is unused; the outcome travels through the outer fields.
			return 0;
		}
		
		protected void onPreExecute() {
			if (m_listener != null && !m_cancel)
				m_listener.onTaskStart();
		}

		protected void onProgressUpdate(Integer... progress) {
			// Sends the field rather than the published value; both are equal when published.
			if (m_listener != null && !m_cancel)
				m_listener.onTaskProgress(m_progress);
		}
		
		/**
		 * Runs on the UI thread and clears per-request state so the object can start another
		 * request; the listener hears of the finish only if m_cancel was not set.
		 */
		protected void onPostExecute(Integer result) {
			m_doing = false;
			m_progress = 100;
			m_params = null;
			boolean old_cancel = m_cancel;
			m_cancel = false;
			m_httpClient = null;
			m_httpSyncTask = null;
			if (m_listener != null && !old_cancel)
				m_listener.onTaskFinished(m_statusCode, m_error);
		}
		
		/**
		 * The default agent Mozilla/5.0 set here is replaced per request when setUserAgent was
		 * given a non-empty value. HTTPS uses HttpTaskSSLSocketFactory over a key store emptied by
		 * load(null, null).
		 */
		private void createHttpClient() {
			// Create and initialize HTTP parameters
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(params, socketTimeout);
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUserAgent(params, "Mozilla/5.0");
			// Create and initialize scheme registry
			SSLSocketFactory sf = null;
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				sf = new HttpTaskSSLSocketFactory(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));
			// Create an HttpClient with the ThreadSafeClientConnManager.
			// This connection manager must be used if more than one thread will
			// be using the HttpClient.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			m_httpClient = new DefaultHttpClient(cm, params);
			// Read when the task is built inside get or post, so setAutoRedirection must be called
			// before those. The handler never requests a redirect, so 3xx responses come back to
			// doInBackground.
			if (!m_autoRedirection) {
				m_httpClient.setRedirectHandler(new RedirectHandler() {
					public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
						return false;
					}

					public URI getLocationURI(HttpResponse response, HttpContext context) {
						return null;
					}
				});
			}
			// Scoped to the host of the configured server domain on any port, so only
			// authentication challenges from that host get these credentials.
			m_httpClient.getCredentialsProvider().setCredentials(
					new AuthScope(Uri.parse(Pref.instance().serverDomain()).getHost(), AuthScope.ANY_PORT),
					new UsernamePasswordCredentials("username", "password"));
		}
	}
		
}
