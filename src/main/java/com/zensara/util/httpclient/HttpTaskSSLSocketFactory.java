/*
 * An Apache HttpClient SSL socket factory whose sockets come from its own TLS context rather than
 * the base class's. The constructor gets the platform's default trust manager from a null key
 * store. It wraps that manager so server checks are passed to it, then initialises the context
 * with the wrapper. Both createSocket overrides draw from this context's socket factory, so
 * certificate checks on those sockets go through the wrapped platform manager.
 */
package com.zensara.util.httpclient;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The HTTPS socket factory of HttpTask: HttpTask hands it an empty trust store, so it checks
 * the server's certificate against the platform's trusted authorities.
 */
public class HttpTaskSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * The field is created as the instance is made, so its NoSuchAlgorithmException is one of the
	 * exceptions the constructor must declare.
	 */
	private final SSLContext mSslContext = SSLContext.getInstance("TLS");

	public HttpTaskSSLSocketFactory(KeyStore trustStore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super(trustStore);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store makes the factory use the platform's default trusted authorities.
		tmf.init((KeyStore) null);
		// The first manager is cast to X509TrustManager; a manager of another kind would throw
		// ClassCastException here.
		final X509TrustManager platformTrust = (X509TrustManager) tmf.getTrustManagers()[0];
		TrustManager serverTrust = new X509TrustManager()
		{
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
			{
				platformTrust.checkServerTrusted(chain, authType);
			}

			@Override
			public X509Certificate[] getAcceptedIssuers()
			{
				return platformTrust.getAcceptedIssuers();
			}
		};
		// Null key managers and a null random source leave TLS with no client certificate and the
		// default SecureRandom.
		mSslContext.init(null, new TrustManager[] { serverTrust }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over a socket that is already connected, rather than opening a new one.
		return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return mSslContext.getSocketFactory().createSocket();
	}
}
