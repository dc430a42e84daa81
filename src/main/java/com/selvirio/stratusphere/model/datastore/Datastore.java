package com.selvirio.stratusphere.model.datastore;

/**
 * A datastore that virtual disks live on.
 */
public class Datastore {

	private final Integer id;
	private final String name;

	public Datastore(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
