package com.norsator.symmetric.db.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.transport.http.SelfSignedX509TrustManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Use for general purpose Rest over http to ElasticSearch.
 * For more information see:
 * https://www.elastic.co/
 * 
 */
public class ElasticSearchPlatformFactory {

	private static final Logger log = LoggerFactory.getLogger(ElasticSearchPlatformFactory.class);

	Exception exception;

	public ElasticSearchPlatform createDatabasePlatform(SqlTemplateSettings settings, String contactPoint) {
		return new ElasticSearchPlatform(settings, contactPoint);
	}



	public void canConnectToElastic(String url, String pass, String userName) {
		RestHighLevelClient testClient = null;
		URL testUrl = null;
		exception = null;
		try {
			testUrl = new URL(url);
		} catch (MalformedURLException e) {
			log.error("Error forming Elasticsearch Test URL: ", e);
		}
		if (testUrl.getProtocol().contains("https")) {
			// testUrl is HTTPS. The SSL context comes from the Symmetric Security Service.
			if (!userName.isEmpty()) {
				// testUrl is HTTPS and protected by username and password.
				ISecurityService securityService = SecurityServiceFactory.create();
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				try {
					SSLContext context = generateSSLContext(securityService);
					credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, pass));
					RestClientBuilder testBuilder = RestClient.builder(new HttpHost(testUrl.getHost(), testUrl.getPort(), testUrl.getProtocol()))
							.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
							.setDefaultCredentialsProvider(credentialsProvider)
							.setSSLContext(context)
							.setSSLHostnameVerifier(new DefaultHostnameVerifier()));
					testClient = new RestHighLevelClient(testBuilder);
					testCon(testClient);
				} catch (Exception e) {
					if (exception != null) { // We actually had an exception from state.
						throw new RuntimeException(exception);
					}
					log.warn("No trust store found: " + e.getMessage());
				}
			} else {
				//testURL is HTTPS and is NOT protected by username and password
				ISecurityService securityService = SecurityServiceFactory.create();
				try {
					SSLContext context = generateSSLContext(securityService);
					RestClientBuilder testBuilder = RestClient.builder(new HttpHost(testUrl.getHost(), testUrl.getPort(), testUrl.getProtocol()))
							.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
							.setSSLContext(context)
							.setSSLHostnameVerifier(new DefaultHostnameVerifier()));
					testClient = new RestHighLevelClient(testBuilder);
					testCon(testClient);
				} catch (Exception e) {
					if (exception != null) { // We actually had an exception from state.
						throw new RuntimeException(exception);
					}
					log.warn("No trust store found: " + e.getMessage());
				}
			}
		} else {
			// testUrl is NOT HTTPS. Try connecting as if everything is in order.
			if (!userName.isEmpty()) {
				// Non https, but Elasticsearch is secured by basic auth.
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, pass));
				RestClientBuilder testBuilder = RestClient.builder(new HttpHost(testUrl.getHost(), testUrl.getPort(), testUrl.getProtocol()))
						.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
								.setDefaultCredentialsProvider(credentialsProvider));
				testClient = new RestHighLevelClient(testBuilder);
				testCon(testClient);
			} else {
				// This looks like a go. Try connecting to Elasticsearch as if everything is in
				// order.
				RestClientBuilder testBuilder = RestClient.builder(HttpHost.create(url));
				testClient = new RestHighLevelClient(testBuilder);
				testCon(testClient);
			}
		}
	}
	
	/**
	 * Actually test the connection by invoking a remote call to Elasticsearch. As a methodology to test for the behavior we want, we just list the indices.
	 * Essentially, we just care if some exception is thrown. If no exception is thrown, then we assume everything is fine.
	 * @param testClient
	 */
	protected void testCon(RestHighLevelClient testClient) {
		Request checkConnectionRequest = new Request("GET", "/_cat/indices?h=i");
		try {
			InputStream inputStream = testClient.getLowLevelClient().performRequest(checkConnectionRequest).getEntity().getContent();
			if (inputStream != null) {
				inputStream.close();
			}
			return;
		} catch (UnsupportedOperationException | IOException e) {
			exception = e;
			throw new RuntimeException(e);
		}
	}

	protected SSLContext generateSSLContext(ISecurityService securityService) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			KeyStore trustStore = null;
			trustStore = securityService.getTrustStore();
			SelfSignedX509TrustManager manager = new SelfSignedX509TrustManager(trustStore);
			KeyManager[] keyManagers = null;
			try {
				keyManagers = securityService.getKeyManagerFactory().getKeyManagers();
			} catch (Exception e1) {
				// No key managers
				log.warn("No key managers found: " + e1.getMessage());
			}
			context.init(keyManagers, new TrustManager[] { manager }, new SecureRandom());
			return context;
		} catch (Exception e1) {
			// The url is https, but the keys for it couldn't be found.
			log.warn("No trust store found: " + e1.getMessage());
		}
		//If we couldn't make out an SSL Context, then we need to return a null.
		return null;
	}



}
