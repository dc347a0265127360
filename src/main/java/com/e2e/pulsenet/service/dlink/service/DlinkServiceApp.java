/*
 * Provides the process entry points for the DLink service and delegates startup and shutdown to
 * the injected DlinkService bean.
 */
package com.e2e.pulsenet.service.dlink.service;

import com.e2e.pulsenet.common.service.dlink.DlinkService;
import com.e2e.stingray.common.cdi.CdiApplication;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlinkServiceApp extends CdiApplication {
	private static final Logger logger = LoggerFactory.getLogger(DlinkServiceApp.class);
	/**
	 * startService and stopService both act on this shared static instance, so stopService stops
	 * what startService started; main creates its own separate instance.
	 */
	private static final DlinkServiceApp service = new DlinkServiceApp();
	@Inject
	@Named("dlinkService")
	private DlinkService dlinkService;

	public static void main(String[] args) {
		new DlinkServiceApp().start();
	}

	@Override
	public void startApp() {
		logger.info("starting Dlink Service");
		dlinkService.start();
		logger.info("Dlink Service started");
	}

	@Override
	public void stopApp() {
		dlinkService.stop();
		logger.info("Dlink Service stopped");
	}

	public static void startService(String [] args) {
		service.start();
	}

	public static void stopService(String [] args) {
		service.stop();
	}
}
