// Stand-in for the AWS request-signing interceptor for Apache HttpClient 4 (not part of any served artifact): signs each request with the AWS SDK's Signer.
package com.amazonaws.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.util.EntityUtils;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.Signer;

/**
 * Copies each outgoing request into an AWS SDK request, has the signer sign it with the provider's credentials, and
 * puts the signed headers (and the body that was read) back on the Apache request.
 */
public class AWSRequestSigningApacheInterceptor implements HttpRequestInterceptor {

    private final String service;

    private final Signer signer;

    private final AWSCredentialsProvider credentialsProvider;

    public AWSRequestSigningApacheInterceptor(String service, Signer signer, AWSCredentialsProvider credentialsProvider) {
        this.service = service;
        this.signer = signer;
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        URIBuilder uriBuilder;
        try {
            uriBuilder = new URIBuilder(request.getRequestLine().getUri());
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URI", e);
        }

        DefaultRequest<?> signableRequest = new DefaultRequest<>(service);
        HttpHost host = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
        if (host != null) {
            signableRequest.setEndpoint(URI.create(host.toURI()));
        }
        signableRequest.setHttpMethod(HttpMethodName.fromValue(request.getRequestLine().getMethod()));
        try {
            signableRequest.setResourcePath(uriBuilder.build().getRawPath());
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URI", e);
        }

        Map<String, List<String>> parameters = new HashMap<>();
        for (NameValuePair pair : uriBuilder.getQueryParams()) {
            parameters.computeIfAbsent(pair.getName(), k -> new ArrayList<>()).add(pair.getValue());
        }
        signableRequest.setParameters(parameters);

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest enclosing = (HttpEntityEnclosingRequest) request;
            if (enclosing.getEntity() != null) {
                byte[] body = EntityUtils.toByteArray(enclosing.getEntity());
                BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(new ByteArrayInputStream(body));
                entity.setContentLength(body.length);
                entity.setContentType(enclosing.getEntity().getContentType());
                enclosing.setEntity(entity);
                signableRequest.setContent(new ByteArrayInputStream(body));
            }
        }

        Map<String, String> headers = new HashMap<>();
        // Every header goes into the request that is signed here, including Host and a
        // Content-Length of 0. The public interceptor leaves both of those out and takes the host
        // from the endpoint instead.
        for (Header header : request.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        signableRequest.setHeaders(headers);

        signer.sign(signableRequest, credentialsProvider.getCredentials());

        List<Header> signedHeaders = new ArrayList<>();
        for (Map.Entry<String, String> entry : signableRequest.getHeaders().entrySet()) {
            signedHeaders.add(new BasicHeader(entry.getKey(), entry.getValue()));
        }
        request.setHeaders(signedHeaders.toArray(new Header[0]));
    }

}
