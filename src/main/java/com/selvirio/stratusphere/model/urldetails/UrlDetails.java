package com.selvirio.stratusphere.model.urldetails;

/**
 * A URL seen in a browser tab, by its id.
 */
public class UrlDetails {

	private final Integer id;

	/**
	 * The id is boxed, so it can be null.
	 */
	public UrlDetails(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}
}
