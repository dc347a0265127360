/*
 * Checks the built network objects against their Bean Validation constraints, one kind of object
 * at a time. Each single-object check logs every violation through the base class and then throws
 * a type-specific exception carrying the violation set. The collection checks run the single check
 * on each element, keep the first exception and append the violations of later failing elements to
 * it, so one exception reports the whole collection. The monitored network can also be checked
 * against chosen device constraint groups.
 */
package com.e2e.pulsenet.service.dlink.validation;

import com.e2e.pulsenet.service.dlink.registry.ColdRedundantCluster;
import com.e2e.pulsenet.service.dlink.registry.HotRedundantCluster;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.validation.constraint.groups.DeviceConstraintGroup;
import com.e2e.pulsenet.service.dlink.validation.exception.InvalidColdRedundantClusterException;
import com.e2e.pulsenet.service.dlink.validation.exception.InvalidHotRedundantClusterException;
import com.e2e.pulsenet.service.dlink.validation.exception.InvalidMasterNetworkException;
import com.e2e.pulsenet.service.dlink.validation.exception.InvalidMonitoredNetworkException;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoredNetworkValidator extends DLinkValidator {

    private static final Logger logger = LoggerFactory.getLogger(MonitoredNetworkValidator.class);


    public void validate(MonitoredNetwork monitoredNetwork) throws InvalidMonitoredNetworkException {
        // A null argument fails with IllegalArgumentException before any validation runs.
        Preconditions.checkArgument(monitoredNetwork != null, "Monitored network to be validated must not be null");

        Set<ConstraintViolation<MonitoredNetwork>> violations = validator.validate(monitoredNetwork);
        handleViolations(violations);
    }

    /**
     * Only constraints in the given groups are evaluated, unlike the single-argument overload,
     * which uses the default group.
     */
    public void validate(MonitoredNetwork monitoredNetwork, Class<? extends DeviceConstraintGroup>... groups)
            throws InvalidMonitoredNetworkException {
        Preconditions.checkArgument(monitoredNetwork != null, "Monitored network to be validated must not be null");

        Set<ConstraintViolation<MonitoredNetwork>> violations = validator.validate(monitoredNetwork, groups);
        handleViolations(violations);
    }

    private void handleViolations(Set<ConstraintViolation<MonitoredNetwork>> violations) throws InvalidMonitoredNetworkException {
        // An empty violation set means the object passed and the method returns normally.
        if (CollectionUtils.isNotEmpty(violations)) {
            for (ConstraintViolation<MonitoredNetwork> violation : violations) {
                logViolation(violation);
            }
            // Thrown only after all violations have been logged, so the log lists them as well as
            // the exception carrying them.
            throw new InvalidMonitoredNetworkException("Invalid monitored network", violations);
        }
    }


    public void validate(MasterNetwork masterNetwork) throws InvalidMasterNetworkException {
        Preconditions.checkArgument(masterNetwork != null, "MasterNetwork to be validated must not be null");

        Set<ConstraintViolation<MasterNetwork>> violations = validator.validate(masterNetwork);
        if (CollectionUtils.isNotEmpty(violations)) {
            for (ConstraintViolation<MasterNetwork> violation : violations) {
                logViolation(violation);
            }
            throw new InvalidMasterNetworkException("Invalid master network", violations);
        }
    }

    public void validateMasterNetworkCollection(Collection<MasterNetwork> masterNetworks) throws InvalidMasterNetworkException {
        // Holds the first failure; later failures only contribute their violations.
        InvalidMasterNetworkException exception = null;
        // A null or empty collection passes without any exception.
        if (CollectionUtils.isNotEmpty(masterNetworks)) {
            for (MasterNetwork masterNetwork : masterNetworks) {
                try {
                    // A null element makes validate throw IllegalArgumentException, which is not
                    // caught here and ends the loop.
                    validate(masterNetwork);
                } catch (InvalidMasterNetworkException e) {
                    if (exception == null) {
                        exception = e;
                    } else {
                        // For example, with three networks where the first and third fail, the
                        // first one's exception is kept, the third's violations are added to its
                        // set, and it is thrown after the loop; this relies on the exception's
                        // violation set accepting additions.
                        exception.getViolations().addAll(e.getViolations());
                    }
                }
            }
        }
        // Deferred until every element has been checked so that no failing element's violations
        // are left out.
        if (exception != null) {
            throw exception;
        }
    }

    public void validate(ColdRedundantCluster cluster) throws InvalidColdRedundantClusterException {
        Preconditions.checkArgument(cluster != null, "ColdRedundantCluser to be validated must not be null");

        // Same log-then-throw handling as the master network check, with the cold cluster
        // exception type.
        Set<ConstraintViolation<ColdRedundantCluster>> violations = validator.validate(cluster);
        if (CollectionUtils.isNotEmpty(violations)) {
            for (ConstraintViolation<ColdRedundantCluster> violation : violations) {
                logViolation(violation);
            }
            throw new InvalidColdRedundantClusterException("Invalid cold redundant cluster", violations);
        }
    }

    public void validateCRCCollection(Collection<ColdRedundantCluster> clusters) throws InvalidColdRedundantClusterException {
        InvalidColdRedundantClusterException exception = null;
        // Same accumulation as validateMasterNetworkCollection: null or empty passes, and the
        // first failure's exception collects the violations of every later failing cluster.
        if (CollectionUtils.isNotEmpty(clusters)) {
            for (ColdRedundantCluster cluster : clusters) {
                try {
                    validate(cluster);
                } catch (InvalidColdRedundantClusterException e) {
                    if (exception == null) {
                        exception = e;
                    } else {
                        exception.getViolations().addAll(e.getViolations());
                    }
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    public void validate(HotRedundantCluster cluster) throws InvalidHotRedundantClusterException {
        Preconditions.checkArgument(cluster != null, "HotRedundantCluser to be validated must not be null");

        // Each violation is logged one by one before the hot cluster exception is thrown.
        Set<ConstraintViolation<HotRedundantCluster>> violations = validator.validate(cluster);
        if (CollectionUtils.isNotEmpty(violations)) {
            for (ConstraintViolation<HotRedundantCluster> violation : violations) {
                logViolation(violation);
            }
            throw new InvalidHotRedundantClusterException("Invalid hot redundant cluster", violations);
        }
    }

    public void validateHRCCollection(Collection<HotRedundantCluster> clusters) throws InvalidHotRedundantClusterException {
        InvalidHotRedundantClusterException exception = null;
        // Accumulates failures just like the cold cluster collection check, throwing one hot
        // cluster exception after the loop.
        if (CollectionUtils.isNotEmpty(clusters)) {
            for (HotRedundantCluster cluster : clusters) {
                try {
                    validate(cluster);
                } catch (InvalidHotRedundantClusterException e) {
                    if (exception == null) {
                        exception = e;
                    } else {
                        exception.getViolations().addAll(e.getViolations());
                    }
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

}
