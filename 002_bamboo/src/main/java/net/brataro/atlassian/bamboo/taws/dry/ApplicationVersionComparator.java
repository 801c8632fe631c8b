/*
 * Compares the host application's version against version strings supplied on each call. The
 * application version is read once, at construction, from ApplicationProperties. Every method
 * delegates to an ArtifactVersionComparator built on that version, so Maven's artifact version
 * ordering decides the results.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import com.atlassian.sal.api.ApplicationProperties;

public class ApplicationVersionComparator {

    private ArtifactVersionComparator applicationVersionComparator;
    
    public ApplicationVersionComparator(ApplicationProperties applicationProperties) {
        String applicationVersionString = applicationProperties.getVersion();
        applicationVersionComparator = new ArtifactVersionComparator(applicationVersionString);
    }
    
    /**
     * The application version is the left side, e.g. isHigherThan("5.0") is true when the
     * application runs 5.1.
     */
    public boolean isHigherThan(String comparisonVersionString) {
        return applicationVersionComparator.isHigherThan(comparisonVersionString);
    }

    public boolean isHigherOrEqualTo(String comparisonVersionString) {
        return applicationVersionComparator.isHigherOrEqualTo(comparisonVersionString);
    }

    public boolean isEqualTo(String comparisonVersionString) {
        return applicationVersionComparator.isEqualTo(comparisonVersionString);
    }

    public boolean isLowerOrEqualTo(String comparisonVersionString) {
        return applicationVersionComparator.isLowerOrEqualTo(comparisonVersionString);
    }

    public boolean isLowerThan(String comparisonVersionString) {
        return applicationVersionComparator.isLowerThan(comparisonVersionString);
    }
}
