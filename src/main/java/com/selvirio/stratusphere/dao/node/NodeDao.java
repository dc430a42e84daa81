package com.selvirio.stratusphere.dao.node;

/**
 * Access to nodes; the report processor holds one but calls nothing on it.
 */
public interface NodeDao {
}
