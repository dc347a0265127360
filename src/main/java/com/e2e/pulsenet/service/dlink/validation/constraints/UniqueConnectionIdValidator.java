/*
 * Checks the master networks in the owning monitored network that share this network's connection
 * id. One match passes and more than two fail. Exactly two pass only when each carries the same
 * non-empty cluster id and that id resolves to a cold cluster. On failure, the default message is
 * replaced by one describing the first rule broken. A null network, a missing monitored network
 * reference and an empty lookup result all pass.
 */
package com.e2e.pulsenet.service.dlink.validation.constraints;

import com.e2e.pulsenet.service.dlink.message.DLinkUtils;
import com.e2e.pulsenet.service.dlink.registry.MasterNetwork;
import com.e2e.pulsenet.service.dlink.registry.MonitoredNetwork;
import com.e2e.pulsenet.service.dlink.registry.RedundantCluster;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Validator that checks for a unique connection id value in a MonitoredNetwork.
 * 
 */
public class UniqueConnectionIdValidator implements ConstraintValidator<UniqueConnectionIdConstraint, MasterNetwork> {

  @Override
  public void initialize(UniqueConnectionIdConstraint constraint) {}

  @Override
  public boolean isValid(MasterNetwork network, ConstraintValidatorContext validationCtx) {
    if (network == null) {
      return true;
    }
    MonitoredNetwork monitoredNetwork = network.getMonitoredNetworkReference();
    // No monitored network to check against
    if (monitoredNetwork == null) {
      return true;
    }

    Collection<MasterNetwork> masterNetworks =
        monitoredNetwork.retrieveMasterNetwork(network.getConnectionId());
    // Both an empty result and a single match fall through to the final return true; a single
    // match needs no further checks.
    if (!CollectionUtils.isEmpty(masterNetworks) && masterNetworks.size() != 1) {

      boolean isValid = true;
      String invalidMsg = null;

      // For example, three networks sharing a connection id fail here, without any look at their
      // clusters.
      if (masterNetworks.size() > 2) {
        invalidMsg =
            "The number of MasterNetwork instances having the same connectionId="
                + network.getConnectionId() + " must be 2";
        isValid = false;
      } else {

        // The set detects disagreement: once two different ids have been added, its size reaches
        // 2.
        Set<String> clusterIds = Sets.newHashSetWithExpectedSize(masterNetworks.size());

        // Each check breaks on the first failure, so invalidMsg describes a single problem.
        for (MasterNetwork masterNetwork : masterNetworks) {
          String clusterId = masterNetwork.getClusterId();
          if (StringUtils.isEmpty(clusterId)) {
            invalidMsg = "Two MasterNetwork instances ("
                + DLinkUtils.getMasterNetworkNames(masterNetworks)
                + ") having the same connectionId=" + masterNetwork.getConnectionId()
                + " must not have an empty cluster id";
            isValid = false;
            break;
          }


          clusterIds.add(clusterId);
          // Example: the first network in cluster c1 gives {c1}; a second in c1 keeps size 1 and
          // continues; a second in c2 gives {c1, c2} and fails.
          if (clusterIds.size() > 1) {
            invalidMsg = "Two MasterNetwork instances ("
                + DLinkUtils.getMasterNetworkNames(masterNetworks)
                + ") having the same connectionId=" + masterNetwork.getConnectionId()
                + " must not have different parent cluster ids=" + clusterIds;
            isValid = false;
            break;
          }

          // The cluster is looked up for each network; when the ids match, the second lookup
          // repeats the first.
          RedundantCluster cluster = monitoredNetwork.retrieveCluster(clusterId);
          if (cluster == null) {
            invalidMsg = "Two MasterNetwork instances ("
                + DLinkUtils.getMasterNetworkNames(masterNetworks)
                + ") having the same connectionId=" + masterNetwork.getConnectionId()
                + " must have cluster id=" + clusterId + " referencing to an existing cluster";
            isValid = false;
            break;
          }

          // Two networks may share a connection id only inside a cold cluster; any cluster for
          // which isColdCluster is false fails.
          if (!cluster.isColdCluster()) {
            invalidMsg = "Two MasterNetwork instances ("
                + DLinkUtils.getMasterNetworkNames(masterNetworks)
                + ") having the same connectionId=" + masterNetwork.getConnectionId()
                + " must have their cluster id=" + clusterId
                + " referencing to a cold cluster";
            isValid = false;
            break;
          }
        }
      }

      // Every failing branch sets invalidMsg together with isValid false, so the message is
      // non-null here.
      if (!isValid) {
        validationCtx.disableDefaultConstraintViolation();
        validationCtx.buildConstraintViolationWithTemplate(escapeMessageTemplate(invalidMsg)).addConstraintViolation();
      }

      return isValid;
    }

    return true;
  }

  /**
   * Backslashes go first so added escapes are not doubled, keeping braces and dollar signs literal
   * in the template.
   */
  private static String escapeMessageTemplate(String message) {
    return message.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}").replace("$", "\\$");
  }
}
