/*
 * Device cache keyed by device id, holding its map behind an atomic reference so that several
 * caches can be made to share one map. Each operation fetches the current map and locks on that
 * map itself, so caches sharing a map also share its lock. shareCache points another cache at this
 * map and copies in that cache's old entries; unshareCache gives this cache a private copy again.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.stingray.core.data.model.device.Device;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Atomics;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;

public class PnSdRadioCache  {
	private final AtomicReference<Map<String, Device>> mapReference;

	public PnSdRadioCache() {
		this(Maps.newHashMap());
	}
	
	/**
	 * The new cache gets its own HashMap filled with the other cache's current entries, so later
	 * changes are not shared between the two.
	 */
	public PnSdRadioCache(PnSdRadioCache cache) {
		this(Maps.newHashMap(cache.mapReference.get()));		
	}
	
	public PnSdRadioCache(Map<String, Device> originalMap) {		
		this.mapReference = Atomics.newReference(originalMap);		
	}	
	
	public void add(Device radio) {
		Preconditions.checkArgument(radio != null, "Device must not be null");
		addAll(Lists.newArrayList(radio));		
	}

	/**
	 * A device whose id is already present replaces the old entry; a null or empty collection does
	 * nothing.
	 */
	public void addAll(Collection<Device> radios) {
		if(CollectionUtils.isNotEmpty(radios)) {
			final Map<String, Device> newMap = mapReference.get();
			synchronized (newMap) {
				for (Device radio : radios) {
					newMap.put(radio.getId(), radio);
				}	
			}
		}	
	}
	
	public void putAll(Map<String, Device> deviceMap) {
		Map<String, Device> currentMap = mapReference.get();
		synchronized (currentMap) {
			currentMap.putAll(deviceMap);	
		}				
	}
	
	public void clear() {
		Map<String, Device> currentMap = mapReference.get();
		synchronized (currentMap) {
			currentMap.clear();	
		}		
	}
	
	public Collection<Device> getAll() {
		Map<String, Device> currentMap = mapReference.get();
		synchronized (currentMap) {			
			return Lists.newArrayList(currentMap.values());	
		}		
	}
	
	public Device get(String key) {		
		Map<String, Device> currentMap = mapReference.get();
		synchronized (currentMap) {
			return currentMap.get(key);
		}
	}
	
	public int size() {			
		Map<String, Device> currentMap = mapReference.get();
		synchronized (currentMap) {
			return currentMap.size();
		}
	}	
	
	public PnSdRadioCache shareCache(PnSdRadioCache cache) {
		Preconditions.checkArgument(cache != null, "PnSdRadioCahe must not be null");
		
		// After getAndSet both caches hold this cache's map, and the other cache's former map is
		// merged in unless it already was that same map.
		if(mapReference != cache.mapReference) {
			Map<String, Device> replacedMap = cache.mapReference.getAndSet(mapReference.get());
			
			//Copy the entries of the replaced map into the now shared map.
			if (replacedMap != mapReference.get()) {
				synchronized (replacedMap) {
					putAll(replacedMap);	
				}			
			}
		}
		
		return this;
	}
	
	/**
	 * The copy is taken under the lock, so later changes here no longer reach caches that shared
	 * the old map.
	 */
	public void unshareCache() {
		Map<String, Device> currentMap = mapReference.get();
		synchronized (currentMap) {
			mapReference.set(Maps.newHashMap(currentMap));	
		}
	}
	
	@Override
	public int hashCode() {
		return mapReference.get().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof PnSdRadioCache)) {
			return false;
		}		
		
		if(this == obj) {
			return true;
		}
		
		PnSdRadioCache that = (PnSdRadioCache) obj;
		return this.mapReference.get().equals(that.mapReference.get());
	}

}
