/*
 * Web-fragment condition that shows an item only when the host application's version is at least
 * the version named in the module parameters. init stores the comparisonVersion parameter, and
 * shouldDisplay compares against it on every call.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.Map;

public class ApplicationVersionIsHigherOrEqualTo implements Condition {
    public static final String COMPARISON_VERSION_KEY = "comparisonVersion";
    
    private final ApplicationProperties applicationProperties;
    private String comparisonVersionString;

    public ApplicationVersionIsHigherOrEqualTo(ApplicationProperties applicationProperties ) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void init(Map<String, String> paramMap) throws PluginParseException {
        comparisonVersionString = paramMap.get(ApplicationVersionIsHigherOrEqualTo.COMPARISON_VERSION_KEY);
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // A new comparator is built on each call, so the application version is read again every
        // time. The context map is not used.
        ApplicationVersionComparator applicationVersionComparator
            = new ApplicationVersionComparator(applicationProperties);
        return applicationVersionComparator.isHigherOrEqualTo(comparisonVersionString);
    }

}
