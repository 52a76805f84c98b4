/*
 * Collects the settings for one HTTP request in fields through chained setters; execute then turns
 * them into a request and runs it on the client held by an AppMonitoringHTTPClient. execute adds
 * the query parameters to the base URI and builds a GET, POST, PUT or DELETE according to the last
 * create call. It then attaches preemptive Basic credentials and headers, sends the request, and
 * copies the status, body and entity headers into an AppMonitoringResponse. One of the create
 * methods must be called before execute, and the HTTP response is closed in a finally block.
 */
package com.adventnet.netflow.appmonitoring.httpclient;

import com.adventnet.netflow.appmonitoring.model.AppMonitoringResponse;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;

public class AppMonitoringHttpMethodBuilder {
	private URI baseuri;
	private String baseAuthUserName, baseAuthPassword, baseAuthHeader, methodType;
	private Boolean invalidURI, scopedAuth;
	private List<NameValuePair> queryParams, postParams;
	private Header[] defaultHeaders;

	private AppMonitoringHTTPClient appMonitoringHTTPClient;

	private HttpEntity httpEntity;
	private String contentType;

	private StatusLine statusLine;
	private String content;
	private Header contentEncoding;
	private Long contentLength;
	private Header responsecontentType;

	/**
	 * Base request settings: best-match cookie handling, Expect 100-continue, stale-connection
	 * checks, NTLM then Digest preferred for the target, and Basic for a proxy.
	 */
	RequestConfig defaultRequestConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.BEST_MATCH).setExpectContinueEnabled(true).setStaleConnectionCheckEnabled(true).setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST)).setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC)).build();
	/**
	 * Socket, connect and connection-request timeouts default to 50000 ms each; setTimeout
	 * overwrites them on this builder.
	 */
	RequestConfig.Builder requestConfigBuilder = RequestConfig.copy(defaultRequestConfig).setSocketTimeout(50 * 1000).setConnectTimeout(50 * 1000).setConnectionRequestTimeout(50 * 1000);

	public AppMonitoringHttpMethodBuilder(AppMonitoringHTTPClient httpClient, String uri) {
		this.appMonitoringHTTPClient = httpClient;
		try {
			// A malformed string leaves baseuri null and sets invalidURI; the parse error is only
			// printed here.
			this.baseuri = new URI(uri);
		} catch (Exception ex) {
			this.invalidURI = true;
			ex.printStackTrace();
		}
	}

	public AppMonitoringHttpMethodBuilder(AppMonitoringHTTPClient httpClient, URI uri) {
		this.appMonitoringHTTPClient = httpClient;
		this.baseuri = uri;
	}

	public AppMonitoringHttpMethodBuilder setTimeout(long socketTimeout, long connectionTimeout, long connectionRequestTimeout) {
		// Values are milliseconds and are narrowed to int, so 240000 stays 240000.
		requestConfigBuilder.setSocketTimeout((int) socketTimeout).setConnectTimeout((int) connectionTimeout).setConnectionRequestTimeout((int) connectionRequestTimeout);
		return this;
	}

	public AppMonitoringHttpMethodBuilder createGet() {
		this.methodType = "GET";
		return this;
	}

	public AppMonitoringHttpMethodBuilder createPost() {
		this.methodType = "POST";
		return this;
	}

	public AppMonitoringHttpMethodBuilder createPut() {
		this.methodType = "PUT";
		return this;
	}

	public AppMonitoringHttpMethodBuilder createDelete() {
		this.methodType = "DELETE";
		return this;
	}

	public AppMonitoringHttpMethodBuilder setQueryParams(List<NameValuePair> nameValuePairs) {
		this.queryParams = nameValuePairs;
		return this;
	}

	public AppMonitoringHttpMethodBuilder setPostParams(List<NameValuePair> nameValuePairs) {
		this.postParams = nameValuePairs;
		return this;
	}

	/**
	 * Both auth setters write the same user and password fields, so the later call wins, and
	 * scopedAuth records which setter it was.
	 */
	public AppMonitoringHttpMethodBuilder setBasicAuth(String userName, String password) {
		this.baseAuthUserName = userName;
		this.baseAuthPassword = password;
		this.scopedAuth = false;
		return this;
	}

	public AppMonitoringHttpMethodBuilder setScopedBasicAuth(String userName, String password) {
		this.baseAuthUserName = userName;
		this.baseAuthPassword = password;
		this.scopedAuth = true;
		return this;
	}

	public AppMonitoringHttpMethodBuilder setHeaders(Header[] headersList) {
		this.defaultHeaders = headersList;
		return this;
	}

	public AppMonitoringHttpMethodBuilder setEntity(HttpEntity httpEntity) {
		this.httpEntity = httpEntity;
		return this;
	}

	public AppMonitoringHttpMethodBuilder setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}
	
	public AppMonitoringResponse execute() throws Exception {
		AppMonitoringResponse responseObj = null;
		CloseableHttpResponse httpResponse = null;

		try {
			// The config is built only at execute time, so setTimeout takes effect as long as it
			// is called before execute.
			RequestConfig requestConfig = requestConfigBuilder.build();
			URIBuilder uriBuilder = new URIBuilder(baseuri);

			// Start Setting up context
			HttpClientContext context = HttpClientContext.create();

			if (queryParams != null) {
				// setParameters replaces any query already in the base URI; for apikey K and type
				// all, the URI ends in ?apikey=K&type=all.
				uriBuilder.setParameters(queryParams);
			}

			URI newUri = uriBuilder.build();
			// methodType stays null until a create method runs, and the comparisons below then
			// throw NullPointerException.
			HttpUriRequest uriRequest = null;

			// Start Setting up Request Method
			if (methodType.equals("GET")) {
				uriRequest = new HttpGet(newUri);
				((HttpGet) uriRequest).setConfig(requestConfig);
			} else if (methodType.equals("POST")) {
				uriRequest = new HttpPost(newUri);
				// Form parameters take precedence over a preset entity; they are encoded as UTF-8
				// form data, and the form Content-Type header is added only when no explicit
				// content type was set.
				if (postParams != null) {
					((HttpPost) uriRequest).setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
					((HttpPost) uriRequest).setConfig(requestConfig);
					if (contentType == null) {
						((HttpPost) uriRequest).addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());
					}
				} else if (httpEntity != null) {
					((HttpPost) uriRequest).setEntity(httpEntity);
					((HttpPost) uriRequest).setConfig(requestConfig);
					// A multipart Content-Type is added only if neither setContentType nor the
					// entity itself supplies one.
					if (contentType == null && httpEntity.getContentType() == null) {
						((HttpPost) uriRequest).addHeader("Content-Type", ContentType.MULTIPART_FORM_DATA.getMimeType());
					}
				} else {
					((HttpPost) uriRequest).setConfig(requestConfig);
				}
			} else if (methodType.equals("PUT")) {
				uriRequest = new HttpPut(newUri);
				// PUT attaches the entity and the request config only when an entity was set.
				if (httpEntity != null) {
					((HttpPut) uriRequest).setEntity(httpEntity);
					((HttpPut) uriRequest).setConfig(requestConfig);
				}
			} else if (methodType.equals("DELETE")) {
				// DELETE, and the GET used for an unrecognized method type, are sent without the
				// request config built above.
				uriRequest = new HttpDelete(newUri);
			} else {
				uriRequest = new HttpGet(newUri);
			}
			// End Setting up Request Method

			if (baseAuthUserName != null) {
				HttpHost targetHost = new HttpHost(baseuri.getHost(), baseuri.getPort(), baseuri.getScheme());
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				// Scoped auth sends the credentials only to the base host and port. Otherwise
				// they are offered to the base host on any port, never to another host.
				if (scopedAuth != null && scopedAuth) {
					credsProvider.setCredentials(new AuthScope(baseuri.getHost(), baseuri.getPort()), new UsernamePasswordCredentials(baseAuthUserName, baseAuthPassword));
				} else {
					credsProvider.setCredentials(new AuthScope(baseuri.getHost(), AuthScope.ANY_PORT), new UsernamePasswordCredentials(baseAuthUserName, baseAuthPassword));
				}
				// Add AuthCache to the execution context
				context.setCredentialsProvider(credsProvider);
				// A BasicScheme in the auth cache for the base host makes the client send the
				// Basic Authorization header on the first request instead of waiting for a 401
				// challenge.
				AuthCache authCache = new BasicAuthCache();
				authCache.put(targetHost, new BasicScheme());
				context.setAuthCache(authCache);
			}

			if (contentType != null) {
				uriRequest.addHeader("Content-Type", contentType);
			}

			
			if (defaultHeaders != null) {
				// setHeaders replaces every header already on the request, including any
				// Content-Type added above, so a caller passing headers must include the
				// Content-Type it needs.
				uriRequest.setHeaders(defaultHeaders);
			}

			httpResponse = appMonitoringHTTPClient.getHttpClient().execute(uriRequest, context);

			if (httpResponse.getEntity() != null) {
				HttpEntity responseEntity = httpResponse.getEntity();
				// EntityUtils.toString reads and consumes the whole body as UTF-8; contentLength
				// is -1 when the server reports no length.
				content = EntityUtils.toString(responseEntity, "UTF-8");
				contentEncoding = responseEntity.getContentEncoding();
				contentLength = responseEntity.getContentLength();
				responsecontentType = responseEntity.getContentType();
			}

			if (httpResponse.getStatusLine() != null) {
				statusLine = httpResponse.getStatusLine();
			}
			responseObj = new AppMonitoringResponse(statusLine, content, contentEncoding, contentLength, responsecontentType);
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Any exception reaches the caller unchanged after the response is closed; an error
			// while closing is only printed.
			try {
				if (httpResponse != null) {
					httpResponse.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return responseObj;
	}
}
