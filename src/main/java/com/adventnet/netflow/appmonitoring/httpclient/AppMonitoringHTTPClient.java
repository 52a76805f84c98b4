/*
 * Owns one Apache CloseableHttpClient, built by whichever constructor is used. The options are a
 * default client, a client routed through an authenticated proxy, or either of these with
 * redirects and automatic retries turned off when the OAuth flag is true. Callers fetch the client
 * through getHttpClient for each request and release it with closeClient. Construction errors are
 * printed rather than thrown, which leaves the client null.
 */
package com.adventnet.netflow.appmonitoring.httpclient;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;

public class AppMonitoringHTTPClient {
	private CloseableHttpClient httpClient;
	public AppMonitoringHTTPClient() {
		try {
			if(httpClient != null) {
				this.httpClient.close();
				this.httpClient = null;
			}
			this.httpClient = HttpClients.createDefault();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public AppMonitoringHTTPClient(ProxyProps proxyProps) {
		try {
			if(httpClient != null) {
				this.httpClient.close();
				this.httpClient = null;
			}
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			HttpHost proxyHost = new HttpHost(proxyProps.getProxyHost(), proxyProps.getProxyPort());
			
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// The proxy user and password are scoped to the proxy's own host and port, so they
			// match only when that proxy asks for authentication.
			credsProvider.setCredentials(new AuthScope(proxyProps.getProxyHost(), proxyProps.getProxyPort()), new UsernamePasswordCredentials(proxyProps.getProxyUser(), proxyProps.getProxyPassword()));
			
			// ProxyAuthenticationStrategy lets the client answer the proxy's 407 challenge with
			// the credentials registered above.
			httpClientBuilder.setProxy(proxyHost).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy()).setDefaultCredentialsProvider(credsProvider);
			
			this.httpClient = httpClientBuilder.build();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public AppMonitoringHTTPClient(ProxyProps proxyProps, Boolean isOauth) {
        try {
                if (httpClient != null) {
                    this.httpClient.close();
                    this.httpClient = null;
                }
                HttpClientBuilder httpClientBuilder = HttpClients.custom();
                HttpHost proxyHost = new HttpHost(proxyProps.getProxyHost(), proxyProps.getProxyPort());

                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(new AuthScope(proxyProps.getProxyHost(), proxyProps.getProxyPort()), new UsernamePasswordCredentials(proxyProps.getProxyUser(), proxyProps.getProxyPassword()));

                httpClientBuilder.setProxy(proxyHost).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy()).setDefaultCredentialsProvider(credsProvider);
                // With the flag set, redirect responses are returned to the caller as they are
                // rather than followed, and failed requests are not retried.
                if (isOauth) {
                    httpClientBuilder.disableRedirectHandling().disableAutomaticRetries();
                }
                this.httpClient = httpClientBuilder.build();
        } catch (Exception ex) {
                ex.printStackTrace();
        }
	}
	
	public AppMonitoringHTTPClient(Boolean isOauth) {
        try {
                if (httpClient != null) {
                    this.httpClient.close();
                    this.httpClient = null;
                }
                // Apart from the optional OAuth switches, this builder keeps the library's default
                // settings, with no proxy.
                HttpClientBuilder httpClientBuilder = HttpClients.custom();
                
                if (isOauth) {
                    httpClientBuilder.disableRedirectHandling().disableAutomaticRetries();
                }
                this.httpClient = httpClientBuilder.build();
        } catch (Exception ex) {
                ex.printStackTrace();
        }	
	}

	/**
	 * Clearing the field makes a second call do nothing; afterwards getHttpClient returns null, so
	 * further requests need a new instance.
	 */
	public void closeClient() {
		try {
            if (this.httpClient != null) {
                this.httpClient.close();
                this.httpClient = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
	
	/**
	 * Returns null when construction failed or after closeClient has run.
	 */
	public CloseableHttpClient getHttpClient() {
		return this.httpClient;
	}
}
