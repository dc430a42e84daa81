package com.selvirio.stratusphere.model.datastore;

/**
 * A datastore that virtual disks live on.
 */
public class Datastore {

	private final Integer id;

	/**
	 * The id is boxed, so it can be null.
	 */
	public Datastore(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}
}
