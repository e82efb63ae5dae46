/*
 * Builds one shared host name verifier and SSL socket factory when the class loads and attaches
 * them to each HTTPS connection. This happens before the parent factory prepares the connection;
 * the timeouts are set after that call.
 */
package com.pelnenor.ncheck.dataService.soap;

import java.net.HttpURLConnection;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory that accepts any HTTPS certificate and host name
 * and sets the connect and read timeouts.
 * 
 */

public class TrustAllRequestFactory extends SimpleClientHttpRequestFactory {

    private static final HostnameVerifier allHostsVerifier = new HostnameVerifier(){
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }};
        
    /**
     * Initialized at class load; if createTrustAllContext returns null, getSocketFactory throws
     * and the class fails to initialize.
     */
    private static final SSLSocketFactory socketFactory = createTrustAllContext().getSocketFactory();
     
    private static SSLContext createTrustAllContext(){
        try {
            SSLContext ctx = SSLContext.getInstance("SSL");
            // The trust manager's checks do nothing, so every certificate chain is accepted.
            ctx.init(null,new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) { }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) { }

                @Override
                public X509Certificate[] getAcceptedIssuers() {  return null;  }}}, null);
            // setDefault replaces the JVM-wide default SSLContext, so other code calling
            // SSLContext.getDefault uses this context once the class has loaded.
            SSLContext.setDefault(ctx);
            return ctx; 
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }
    
    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod)
            throws IOException {
        
        if(connection instanceof HttpsURLConnection){
            HttpsURLConnection con = (HttpsURLConnection) connection;
            con.setHostnameVerifier(allHostsVerifier);
            con.setSSLSocketFactory(socketFactory);
            connection.setAllowUserInteraction(true);
        }
        super.prepareConnection(connection, httpMethod);
        // Set after super.prepareConnection so these values, 5 seconds to connect and 10 seconds
        // to read, replace any timeouts the parent applied.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
    }
    
}
