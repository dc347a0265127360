/*
 * Eagerly created singleton that builds a fresh strategy on each getStrategy call by invoking the
 * class's no-argument constructor reflectively.
 */
package com.e2e.pulsenet.service.dlink.validation.strategies;

import com.google.common.base.Preconditions;

public class DLinkValidationStrategyFactory {

  private static final DLinkValidationStrategyFactory instance = new DLinkValidationStrategyFactory();

  private DLinkValidationStrategyFactory() {
  }

  public static DLinkValidationStrategyFactory getInstance() {
    return instance;
  }

  public <T extends DLinkValidationStrategy> T getStrategy(Class<T> strategy) {
    Preconditions.checkArgument(strategy != null, "Strategy class must not be null");
    try {
      return strategy.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Failed to create a validation strategy " + strategy.getName(), e);
    }
  }

}
