/*
 * Builds an HTTP client whose https connections skip both certificate checks and host name checks,
 * while plain http uses the library's stock socket factory. DefaultHttpClient gets its connection
 * manager from createClientConnectionManager. That method registers both schemes and gives https a
 * TrustAllSocketFactory. The factory's sockets come from an SSLContext built with a trust manager
 * that accepts every chain. The client gets a single-connection manager that carries all of its
 * requests.
 */
package com.dalnovik.common;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

import fr.obrinor.jdcaptcha.Log;

/**
 * HTTP client that accepts any certificate and any host name over https. It is the second try
 * for download managers whose web interface has a self-signed certificate.
 */
public class NotTrustedHttpClient extends DefaultHttpClient {
	/**
	 * The superclass keeps the params, and createClientConnectionManager reads them back through
	 * getParams.
	 */
	public NotTrustedHttpClient(HttpParams params) {
		super(params);
	}

	/**
	 * The scheme's port is only the default one; a port given in the url is used as it is.
	 */
	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		// Plain http has no TLS layer, so the library's stock factory is enough.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			// The factory's constructor can throw while it sets up its context, and catching the
			// error here keeps http working even then.
			registry.register(new Scheme("https", new TrustAllSocketFactory(), 443));
		} catch (GeneralSecurityException e) {
			// Without the https scheme an https request fails, as on an unreachable host.
			Log.e("Fail to set up the SSL socket factory", e);
		}
		// One connection manager serves both schemes, holding a single connection for this client.
		return new SingleClientConnManager(getParams(), registry);
	}

	/**
	 * Socket factory whose sockets come from an SSL context that trusts every certificate.
	 */
	private static class TrustAllSocketFactory extends SSLSocketFactory {
		/**
		 * Built once in the constructor; the sockets that both createSocket overrides return come
		 * from this context.
		 */
		private SSLContext sslContext;

		public TrustAllSocketFactory() throws GeneralSecurityException {
			// Both the superclass constructor and the context setup can throw, so the constructor
			// declares GeneralSecurityException.
			super((KeyStore) null);
			// Both check methods return without throwing, and that is how an X509TrustManager
			// accepts a chain.
			TrustManager trustAll = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					// An empty array rather than null: no issuer is named.
					return new X509Certificate[0];
				}
			};
			sslContext = SSLContext.getInstance(TLS);
			// Null key managers and a null random source let the platform defaults apply; only the
			// trust manager is replaced.
			sslContext.init(null, new TrustManager[] { trustAll }, null);
			// The host name is not compared with the certificate, so a certificate issued for
			// another name passes too.
			setHostnameVerifier(ALLOW_ALL_HOSTNAME_VERIFIER);
		}

		@Override
		public Socket createSocket() throws IOException {
			// An unconnected socket, which the connection manager connects later.
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException, UnknownHostException {
			// Layers TLS over an already open socket; autoClose tells whether closing the TLS
			// socket also closes the underlying one.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}
	}
}
