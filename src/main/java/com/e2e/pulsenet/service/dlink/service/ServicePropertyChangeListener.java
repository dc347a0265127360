/*
 * Single no-argument callback for listeners of service property changes.
 */
package com.e2e.pulsenet.service.dlink.service;

public interface ServicePropertyChangeListener {
	public void propertiesChanged();
}
