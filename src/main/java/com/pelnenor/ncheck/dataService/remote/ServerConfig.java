/*
 * Holds one server's URL and timeouts. The Https setting is read once in the constructor, so a
 * later change to it needs a new instance. equals compares URLs ignoring case plus both timeouts.
 */
package com.pelnenor.ncheck.dataService.remote;

import com.pelnenor.ncheck.logging.SettingsManager;

/**
 * Immutable connection settings. The URL is https unless the Https setting is off, and ends in a slash.
 */
public class ServerConfig {
	public ServerConfig(String hostname, int port, int timeout, int connectionTimeout) {
		final String protocol = SettingsManager.getInstance().isHttps() ? "https" : "http";
		this.url = String.format("%s://%s:%s/", protocol, hostname, port);
		this.readTimeout = timeout;
		this.connectTimeout = connectionTimeout;
	}

	private final String url;
	private final int readTimeout;
	private final int connectTimeout;
	
	public String getUrl() {
		return url;
	}
	
	public int getReadTimeout() {
		return readTimeout;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ServerConfig)) {
			return false;
		}
		ServerConfig obj = (ServerConfig) o;
		return (obj.url.toLowerCase().equals(url.toLowerCase()) && obj.readTimeout == readTimeout && obj.connectTimeout == connectTimeout);
	}
}
