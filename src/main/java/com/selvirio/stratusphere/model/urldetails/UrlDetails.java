package com.selvirio.stratusphere.model.urldetails;

/**
 * A URL seen in a browser tab, with its id.
 */
public class UrlDetails {

	private final Integer id;
	private final String url;

	public UrlDetails(Integer id, String url) {
		this.id = id;
		this.url = url;
	}

	public Integer getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
}
