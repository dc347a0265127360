/*
 * Combines this entity with another of the same type, returning the merged result.
 */
package com.e2e.pulsenet.service.dlink.service;

public interface Mergeable<T> {
	
	public T merge(T entity);

}
