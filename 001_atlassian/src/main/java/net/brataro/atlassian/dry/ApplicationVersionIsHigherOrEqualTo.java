package net.brataro.atlassian.dry;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.Map;

/**
 * This condition determines whether the current system version is higher or
 * equal to the comparison version string parameter passed through the WebItem
 * module
 * 
 */
@SuppressWarnings("rawtypes")
public class ApplicationVersionIsHigherOrEqualTo implements Condition {
	private final ApplicationProperties applicationProperties;
	private String comparisonVersionString;

	public ApplicationVersionIsHigherOrEqualTo(final ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	@Override
	public void init(final Map<String, String> paramMap) throws PluginParseException {
		comparisonVersionString = paramMap.get(ApplicationVersionComparator.COMPARISON_VERSION_KEY);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean shouldDisplay(final Map<String, Object> context) {
		final ApplicationVersionComparator applicationVersionComparator = new ApplicationVersionComparator(
				applicationProperties);
		return applicationVersionComparator.isHigherOrEqualTo(comparisonVersionString);
	}
}
