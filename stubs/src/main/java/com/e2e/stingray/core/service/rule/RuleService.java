// Stand-in for the platform's rule service: rules/<name>.json of the data folder.
package com.e2e.stingray.core.service.rule;

import com.e2e.stingray.core.data.model.rule.Rule;
import com.e2e.stingray.core.service.DataFolder;

import javax.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class RuleService {

	/** The rule of that name, or null when there is none. */
	public Rule retrieveRule(String name) {
		return DataFolder.read("rules", name, Rule.class);
	}
}
