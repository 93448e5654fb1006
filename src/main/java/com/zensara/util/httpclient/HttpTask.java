/*
 * Downloads or uploads over HTTP on an Android AsyncTask and stores each response body in a file
 * under a save directory. A caller configures an HttpTask, then get or post creates a fresh inner
 * HttpSyncTask whose constructor builds the HTTP client. Its doInBackground runs the request,
 * streams the body into a "~"-prefixed temp file and renames it on success, while onPreExecute,
 * onProgressUpdate and onPostExecute pass start, percent and finish to the listener. URL, status,
 * error code, progress and the cancel flag live in the outer object and are read by both threads,
 * and one static cookie context is shared by every HttpTask.
 */
package com.zensara.util.httpclient;

import android.net.Uri;
import android.os.AsyncTask;

import com.zensara.pref.Pref;
import com.zensara.util.log.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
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

public class HttpTask {

	/**
	 * Created by the first constructor call and then reused, so cookies set by one request are
	 * sent by later requests from any HttpTask instance.
	 */
	private static HttpContext mHttpContext = null;

    private String      mUrl = "";
	private String      mUserAgent = "";
	private RequestParams    mParams = null;
	private String      mSaveFilePath = "";
	private String      mSaveFileName = "http_download.dat";
	private boolean     mResumeFromBreakPoint = false;
    private boolean     mAutoRedirection = true;

	/**
	 * Outcome code for the listener: 0 on success, -1 on any exception, -3 for a 302 with
	 * redirection disabled, otherwise the negated HTTP status, such as -404.
	 */
	private int         m_error = 0;
	private int         mStatusCode = 0;
	private int	        mProgress = 0;
	/**
	 * True from clear() until onPostExecute; cancel() only interrupts the AsyncTask while this is
	 * set.
	 */
	private boolean     m_doing = false;
	private boolean     mCancel = false;
	private HttpTaskListener	mListener = null;
    private HttpSyncTask mHttpSyncTask = null;
    /**
     * Path of the local file sent by the upload form of post; only read when the sync task's
     * upload flag is set.
     */
    private String      mUpdateFile = "";

	public HttpTask(String sSavePath, HttpTaskListener handler) {
		mSaveFilePath = sSavePath;
		mListener = handler;
		if ( mHttpContext == null ) {
			CookieStore cookieStore = new BasicCookieStore();

			// The synchronized wrapper matters because the context is static and may be used by
			// several tasks running at once.
			mHttpContext = new SyncBasicHttpContext(new BasicHttpContext());
			mHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
	}

	public void releaseTaskListener() {
		mListener = null;
	}

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	public void setResumeFromBreakPoint(boolean flag) {
		mResumeFromBreakPoint = flag;
	}

    public void setAutoRedirection(boolean flag) {
        mAutoRedirection = flag;
    }

	public void setSaveFilePath(String sPath) {
		// An empty path is ignored, so the previous save directory stays in effect.
		if(sPath.length() > 0)
            mSaveFilePath = sPath;
	}

	public String saveFilePath() {
		return mSaveFilePath;
	}

	public String fileName() {
		return mSaveFileName;
	}

	public String absoluteFilePath() {
		return mSaveFilePath + "/" + mSaveFileName;
	}

	public int statusCode() {
		return mStatusCode;
	}

	public int progress() {
		return mProgress;
	}

	public String url() {
        return mUrl;
    }

    /**
     * Reads the finished file (not the "~" temp file) completely and decodes it with the platform
     * default charset; on a missing file or read error it returns the empty string.
     */
    public String getResponseString() {
        String result = "";
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(mSaveFilePath + "/" + mSaveFileName));
            byte[] buffer = new byte[2048];
            ByteArrayOutputStream boutput = new ByteArrayOutputStream();
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                boutput.write(buffer, 0, len);
            }

            in.close();
            boutput.close();
            result = new String(boutput.toByteArray());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
	}


	public boolean get(String url) {
		return get(url, "");
	}

	/**
	 * Returns true as soon as the task is queued; the real outcome only reaches the caller through
	 * onTaskFinished.
	 */
	public boolean get(String url, String sFileName) {
		clear();
		setFileName(sFileName);
		mUrl = url;

        // A new HttpSyncTask is needed per request because an AsyncTask runs only once; its
        // constructor also reads mAutoRedirection, so that setter must be called before get or
        // post.
        mHttpSyncTask = new HttpSyncTask();
		mHttpSyncTask.execute();
		return true;
	}

	public boolean post(String url, RequestParams params) {
		return post(url, params, "");
	}

	public boolean post(String url, RequestParams params, String sFileName) {
		clear();
		setFileName(sFileName);
		mUrl = url;
		mParams = params;

        mHttpSyncTask = new HttpSyncTask();
		mHttpSyncTask.execute();
		return true;
	}

	/**
	 * Upload form: sends the given file as the request body; it does not call setFileName, so the
	 * response is saved under whatever name the previous request left.
	 */
	public boolean post(String url, String file) {
		clear();
        mUrl = url;
		mParams = null;
        mUpdateFile = file;
        mHttpSyncTask = new HttpSyncTask();
		mHttpSyncTask.setUpdateFile(true);
		mHttpSyncTask.execute();
		return true;
	}

	public void cancel() {
		// The flag is set even when nothing is running; clear() resets it at the start of the next
		// request.
		mCancel = true;
		if (m_doing) {
			if (mHttpSyncTask != null) {
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
				// onTaskFinished is not delivered for this run.
				mHttpSyncTask.cancel(true);
			} else {
				Log.v("test", "error cancel http task.");
			}
		}
	}

	private void clear() {
		mStatusCode = 0;
		mProgress = 0;
		m_error = 0;
		m_doing = true;
		mCancel = false;
	}

	private void setFileName(String sFileName) {
		if(sFileName.length() > 0) {
			mSaveFileName = sFileName;
		} else {
            mSaveFileName = "http_download.dat";
        }
	}

	class HttpSyncTask extends AsyncTask<Void, Integer, Integer> {

		private final static int socketTimeout = 30000;
		private DefaultHttpClient m_httpClient ;
		private long mWritted = 0;
		private boolean mbUpdateFile = false;

		HttpSyncTask() {
			createHttpClient();
		}

		public void setUpdateFile(boolean updatefile) {
			mbUpdateFile = updatefile;
		}

		@Override
		protected Integer doInBackground(Void... unUsed) {
			try {
				// Data is written to a temp file so an interrupted download never replaces the
				// previous complete file, and the temp file is what resuming appends to.
				String sTmpName = "~" + mSaveFileName;
				File out = new File(mSaveFilePath, sTmpName);
				boolean isPartial = false;
				long nBreakPointSize = 0;
				HttpUriRequest request;

				// Request choice: with no params, either an upload POST or a GET; with params, a
				// POST carrying the params' entity.
				if (mParams == null) {
					if ( mbUpdateFile ) {
						HttpPost post = new HttpPost(mUrl);
						File file = new File(mUpdateFile);
						FileEntity entity = new FileEntity(file, "binary/octet-stream");
						entity.setContentEncoding("binary/octet-stream");
						post.setEntity(entity);
						request = post;
					} else {
						HttpGet get = new HttpGet(mUrl);

						if (mResumeFromBreakPoint) {
							// Example: a 1000-byte temp file gives nBreakPointSize 999 after the
							// decrement and the header "bytes=999-".
							nBreakPointSize = out.length();

							if (nBreakPointSize > 0) {
								// Request from one byte before the end; that byte is skipped on write
								get.addHeader("Range", String.format("bytes=%d-", --nBreakPointSize));
								isPartial = true;
							}
						}

						request = get;
					}
                } else {
                    HttpPost post = new HttpPost(mUrl);
                    post.setEntity(mParams.getEntity());
					request = post;
				}

                if (!mCancel) {
                    if (mUserAgent.length() > 0) {
                        request.setHeader("user-agent", mUserAgent);
                    }

                    request.setHeader("Cache-Control", "no-cache");
                    request.setHeader("Accept-Encoding", "gzip");

                    // Set on every request so a server that redirects back to an earlier URL does
                    // not make the client fail.
                    m_httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
                    HttpResponse response = m_httpClient.execute(request, mHttpContext);
                    Long content_length = response.getEntity().getContentLength();

                    mStatusCode = response.getStatusLine().getStatusCode();
                    if (mStatusCode < 300) {
                        // A server that ignores Range answers 200 with the whole body; the temp
                        // file is then overwritten from the start and no byte is skipped.
                        if (isPartial && mStatusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                            isPartial = false;
                            nBreakPointSize = 0;
                        }
                        // Append mode only for a confirmed 206, so the resumed bytes follow the
                        // bytes already on disk.
                        FileOutputStream output = new FileOutputStream(out, isPartial);
                        InputStream input = response.getEntity().getContent();
                        InputStream input_stream;

                        Header h = response.getFirstHeader("Content-Encoding");
                        if (h != null && h.getValue().equalsIgnoreCase( "gzip" ) ) {
                            input_stream = new GZIPInputStream(input);
                        } else {
                            input_stream = new BufferedInputStream(input);
                        }

                        byte[] buffer = new byte[20480];
                        mWritted = 0;

                        while (true) {
                            int readed = input_stream.read(buffer);

							if (readed == -1) {
								break;
							}

                            // Checked once per buffer, so a cancel stops the download within one
                            // read; aborting the request releases the connection.
                            if (mCancel) {
                                request.abort();
                                break;
                            }

							// Only the first buffer of a resumed download drops its byte 0, which
							// duplicates the last byte already saved; in the example above that is
							// byte 999.
							output.write(buffer, isPartial ? 1 : 0, readed - (isPartial ? 1 : 0));
							if (isPartial)
								isPartial = false;

                            // Counts bytes read, including the skipped byte, which matches
                            // content_length of the partial response.
                            mWritted += readed;

                            // 下载进度
                            if (content_length > 0) {
                                // Example: a 2000-byte resource resumed from nBreakPointSize 999
                                // has content_length 1001; after all 1001 bytes are read, (1001 +
                                // 999) * 100 / (1001 + 999) gives 100.
                                int new_progress = (int)(100 * (mWritted + nBreakPointSize) / (content_length + nBreakPointSize));
                                if (mProgress != new_progress) {
                                    mProgress = new_progress;
                                    publishProgress(new_progress);
                                }
                            }
                        }

                        if (!mCancel) {
                            input_stream.close();
                        }
                        output.flush();
                        output.close();

                        if (!mCancel) {
                            // The old file is deleted first so that the rename can move the temp
                            // file onto its name.
                            new File(mSaveFilePath, mSaveFileName).delete();
                            out.renameTo(new File(mSaveFilePath, mSaveFileName));
                        }
                    } else if (mStatusCode == HttpStatus.SC_MOVED_TEMPORARILY && !mAutoRedirection) {
                        m_error = -3;
                    } else if (mStatusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                        // A 416 means the temp file's offset is not valid for the resource;
                        // deleting it makes the next resume start from zero.
                        out.delete();
                        m_error = mStatusCode * -1;
                    } else {
                        m_error = mStatusCode * -1;
                    }
                }
			} catch (Exception e) {
				m_error = -1;
				e.printStackTrace();
			}

			// The result is unused; the outcome reaches onPostExecute through m_error and
			// mStatusCode.
			return 0;
		}

		@Override
		protected void onPreExecute() {
			if (mListener != null && !mCancel) {
				mListener.onTaskStart();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if ( mListener != null && !mCancel) {
				// Sends the mProgress field rather than the published value; both hold the same
				// percent when published.
				mListener.onTaskProgress(mProgress);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			m_doing = false;
			// Set to 100 whatever the outcome, including errors.
			mProgress = 100;
			mParams = null;

			Log.v("HttpTask", mUrl + " download size:" + mWritted);
			// The cancel state is kept before resetting it so a cancelled run ends without
			// onTaskFinished while the object is ready for the next request.
			boolean old_cancel = mCancel;
			mCancel = false;

			m_httpClient = null;
            mHttpSyncTask = null;

			if (mbUpdateFile &&  m_error >= 0) {
				// After an upload that ended without an error code, the user-image-changed
				// preference is cleared.
				Pref.instance().setChangeUserImage(false);
			}

			if (mListener != null && !old_cancel) {
				mListener.onTaskFinished(mStatusCode, m_error);
			}
		}

		private void createHttpClient() {
			// 设置请求参数
			HttpParams httpParams = new BasicHttpParams();
			// 30000 ms read timeout per socket read, not a limit on the whole download.
			HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
			HttpConnectionParams.setTcpNoDelay(httpParams, true);
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setUserAgent(httpParams, "Mozilla/5.0");

			// SSL
			SSLSocketFactory sf = null;
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				trustStore.load(null, null);
				sf = new HttpTaskSSLSocketFactory(trustStore);
				// The browser-compatible verifier accepts wildcard certificates matching any
				// subdomain depth.
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			} catch (KeyStoreException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (CertificateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}

			// 注册http和https
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			// HTTPS uses the factory built above on the default port 443.
			schemeRegistry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
					httpParams, schemeRegistry);

			m_httpClient = new DefaultHttpClient(cm, httpParams);

            // 禁止重定向
            if (!mAutoRedirection) {
                // With both methods refusing, a 3xx response is returned unchanged to
                // doInBackground, where a 302 becomes error -3.
                m_httpClient.setRedirectHandler(new RedirectHandler() {
                    @Override
                    public URI getLocationURI(HttpResponse response,
                            HttpContext context) {
                        return null;
                    }
                    @Override
                    public boolean isRedirectRequested(HttpResponse response,
                            HttpContext context) {
                            return false;
                    }
                });
            }

            // Credentials apply only to the host parsed from the server domain preference, on any
            // port, and are sent when that host asks for authentication.
            m_httpClient.getCredentialsProvider().setCredentials(
                   new AuthScope(Uri.parse(Pref.instance().serverDomain()).getHost(), AuthScope.ANY_PORT),
                   new UsernamePasswordCredentials("username", "password"));
		}

	}



}
