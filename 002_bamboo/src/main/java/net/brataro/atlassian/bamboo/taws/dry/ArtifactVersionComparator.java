/*
 * Holds one base version parsed with Maven's DefaultArtifactVersion and ranks it against other
 * version strings, each parsed anew on every call. Each result comes from the sign of compareTo,
 * with the base version on the left.
 */
package net.brataro.atlassian.bamboo.taws.dry;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ArtifactVersionComparator {

    private final DefaultArtifactVersion baseVersion;
    
    public ArtifactVersionComparator(String baseVersionString) {
        baseVersion = new DefaultArtifactVersion(baseVersionString);        
    }
    
    public boolean isHigherThan(String comparisonVersionString) {
        DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
        return baseVersion.compareTo(comparisonVersion) > 0;
    }

    public boolean isHigherOrEqualTo(String comparisonVersionString) {
        DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
        // "> -1" equals ">= 0" for any int, so a negative compareTo result of any size counts as
        // lower.
        return baseVersion.compareTo(comparisonVersion) > -1;
    }

    public boolean isEqualTo(String comparisonVersionString) {
        DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
        return baseVersion.compareTo(comparisonVersion) == 0;
    }

    public boolean isLowerOrEqualTo(String comparisonVersionString) {
        DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
        // "< 1" equals "<= 0" for any int, so a positive result of any size counts as higher.
        return baseVersion.compareTo(comparisonVersion) < 1;
    }

    public boolean isLowerThan(String comparisonVersionString) {
        DefaultArtifactVersion comparisonVersion = new DefaultArtifactVersion(comparisonVersionString);
        return baseVersion.compareTo(comparisonVersion) < 0;
    }

}
