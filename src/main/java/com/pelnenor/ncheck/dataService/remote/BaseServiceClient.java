/*
 * Sends requests to a configured server through Spring's RestTemplate and reads each reply body as
 * an NCheckServiceObject. configure must run first, because it sets the base URL and builds the
 * request factory with the server's timeouts. The two exchangeWith methods build a new template on
 * that factory, replace its converters with one SoapMessageConverter and hand it to exchange.
 * exchange posts to the base URL, a slash and the method name. Any exception is logged and becomes
 * an empty NCheckServiceObject instead of being thrown.
 */
package com.pelnenor.ncheck.dataService.remote;

import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.soap.SoapMessageConverter;
import com.pelnenor.ncheck.dataService.soap.SoapStyle;
import com.pelnenor.ncheck.dataService.soap.TrustAllRequestFactory;
import com.pelnenor.ncheck.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class BaseServiceClient {

	private static final String TAG = "b";
	/**
	 * Stays null until configure runs, and is replaced each time configure sees a different
	 * config.
	 */
	protected ClientHttpRequestFactory requestFactory = null;
	private HttpHeaders defaultHeaders = new HttpHeaders();
	private String baseUrl;
	private ServerConfig config;
	protected HttpHeaders headers;

	public BaseServiceClient() {
		
		List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
		acceptableMediaTypes.add(MediaType.APPLICATION_XML);
		defaultHeaders.setAccept(acceptableMediaTypes);
		defaultHeaders.setContentType(new MediaType("application", "xml"));
		defaultHeaders.setAuthorization(new HttpBasicAuthentication("user", "YOUR_PASSWORD"));
		// headers starts as the very same object as defaultHeaders, so changes made to what
		// getHeaders returns before any setHeaders call also change the defaults.
		headers = defaultHeaders;
	}

	@SuppressWarnings("unchecked")
	protected <T> NCheckServiceObject<T> exchangeWithConverter(Class<?> typeObject, SoapStyle inputStyle, SoapStyle outputStyle,
			String namespace, List<String> wrapperFieldName, String methodName, HttpEntity<?> entity, HttpMethod method,
			Object... uriVariables) {
		RestTemplate template = createTemplate();
		// Clearing first leaves the SOAP converter as the only one that reads and writes bodies
		// for this call.
		template.getMessageConverters().clear();
		template.getMessageConverters()
				.add(new SoapMessageConverter(typeObject, inputStyle, outputStyle, namespace, wrapperFieldName, null));
		return exchange(template, methodName, method, entity, uriVariables);
	}

	@SuppressWarnings("unchecked")
	protected <T> NCheckServiceObject<T> exchangeWithType(Class<?> type, String methodName, HttpEntity<?> entity, HttpMethod method,
			Object... uriVariables) {
		RestTemplate template = createTemplate();
		template.getMessageConverters().clear();
		template.getMessageConverters().add(new SoapMessageConverter(type));
		return exchange(template, methodName, method, entity, uriVariables);
	}

	@SuppressWarnings("unchecked")
	protected <T> NCheckServiceObject<T> exchange(RestTemplate template, String methodName, HttpMethod method, HttpEntity<?> entity,
			Object... uriVariables) {
		// Pre-made empty result, so callers get a non-null object even when the exchange fails.
		NCheckServiceObject<T> response = new NCheckServiceObject<T>();
		try {
			// uriVariables fill any placeholders in the URL, and only the body of the response is
			// kept, not its status or headers.
			response = template.exchange(baseUrl + "/" + methodName, method, entity, NCheckServiceObject.class, uriVariables).getBody();
		} catch (Exception ex) {
			AppLogger.logInfo(TAG, ex.toString());
		}
		return response;
	}

	protected RestTemplate createTemplate() {
		return new RestTemplate(requestFactory);
	}

	public void setHeaders(HttpHeaders value) {
		// A null value restores the default XML and basic authentication headers.
		headers = (value == null) ? defaultHeaders : value;
	}

	protected boolean configure(ServerConfig serverConfig) {
		// An equal config with a factory already built returns false and keeps the current
		// factory; any other config rebuilds it and returns true.
		if (requestFactory != null && config != null && config.equals(serverConfig)) {
			return false;
		}
		config = serverConfig;
		baseUrl = serverConfig.getUrl();
		// https servers are reached through the factory that accepts their certificate
		SimpleClientHttpRequestFactory requestFactory = baseUrl.startsWith("https") ? new TrustAllRequestFactory() : new SimpleClientHttpRequestFactory();
		requestFactory.setReadTimeout(serverConfig.getReadTimeout());
		requestFactory.setConnectTimeout(serverConfig.getReadTimeout());
		this.requestFactory = requestFactory;
		return true;
	}

	public HttpHeaders getHeaders() {
		return headers;
	}
}
