package com.e2e.pulsenet.service.dlink.integration;

import com.e2e.stingray.common.cdi.Initializer;
import com.e2e.stingray.core.integration.AbstractCamelBootStrap;

import javax.enterprise.context.ApplicationScoped;

/**
 * Boot strap for Camel context initialization
 */
@Initializer
@ApplicationScoped
public class CamelBootStrap extends AbstractCamelBootStrap {
}
