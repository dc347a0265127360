// Stand-in for the platform's CDI application: boots Weld SE, injects this instance, creates the @Initializer beans, runs startApp and keeps the process alive until stop.
package com.e2e.stingray.common.cdi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * start(): container up, @Inject fields of this instance filled, every bean whose class carries @Initializer created,
 * startApp(), then a non-daemon thread waits until stop(). A JVM shutdown hook calls stop(): stopApp(), then the
 * container is shut down. If startApp fails, stop() runs and the failure is rethrown.
 */
public abstract class CdiApplication {
	private static final Logger logger = LoggerFactory.getLogger(CdiApplication.class);
	private final CountDownLatch stopped = new CountDownLatch(1);
	private final AtomicBoolean stopping = new AtomicBoolean();
	private WeldContainer container;

	public abstract void startApp();

	public abstract void stopApp();

	public void start() {
		container = new Weld().skipShutdownHook().initialize();
		Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "cdi-application-shutdown"));
		try {
			BeanManager beanManager = container.getBeanManager();
			injectInto(beanManager);
			createInitializers(beanManager);
			startApp();
		} catch (RuntimeException e) {
			logger.error("application start failed", e);
			stop();
			throw e;
		}
		Thread keepAlive = new Thread(() -> {
			try {
				stopped.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "cdi-application");
		keepAlive.setDaemon(false);
		keepAlive.start();
	}

	public void stop() {
		if (!stopping.compareAndSet(false, true)) {
			return;
		}
		try {
			stopApp();
		} catch (RuntimeException e) {
			logger.warn("error stopping the application", e);
		} finally {
			if (container != null && container.isRunning()) {
				container.shutdown();
			}
			stopped.countDown();
		}
	}

	@SuppressWarnings("unchecked")
	private void injectInto(BeanManager beanManager) {
		AnnotatedType<CdiApplication> type = (AnnotatedType<CdiApplication>) beanManager.createAnnotatedType(getClass());
		InjectionTarget<CdiApplication> target = beanManager.getInjectionTargetFactory(type).createInjectionTarget(null);
		CreationalContext<CdiApplication> context = beanManager.createCreationalContext(null);
		target.inject(this, context);
		target.postConstruct(this);
	}

	private void createInitializers(BeanManager beanManager) {
		for (Bean<?> bean : beanManager.getBeans(Object.class, Any.Literal.INSTANCE)) {
			if (bean.getBeanClass().isAnnotationPresent(Initializer.class)) {
				// Normal-scoped beans are proxies: a method call creates the instance.
				beanManager.getReference(bean, Object.class, beanManager.createCreationalContext(bean)).toString();
				logger.debug("initializer {} created", bean.getBeanClass().getName());
			}
		}
	}
}
