package net.brataro.atlassian.ifaws;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.brataro.atlassian.ifaws.api.AWSConnectorDTO2;
import net.brataro.atlassian.ifaws.api.AWSConnectorService2;
import net.brataro.atlassian.ifaws.api.AWSConnectorType;

/**
 * Provides access to the set of connectors usable for AWS Console Login.
 */
public class AWSConsoleLoginConnectorFilter {

    private final AWSConnectorService2 awsConnectorService2;

    public AWSConsoleLoginConnectorFilter(AWSConnectorService2 awsConnectorService2) {
        this.awsConnectorService2 = awsConnectorService2;
    }

    /**
     * Returns a list of AWSConnectors usable for SSO (all but session token connectors), sorted by name.
     *
     * @return a List of AWSConnector objects or an empty List if none exist
     */
    public List<AWSConnectorDTO2> getAvailableSSOConnectors() {

        List<AWSConnectorDTO2> allConnectors = awsConnectorService2.getConnectors();

        List<AWSConnectorDTO2> availableConnectors = filterNonSSOUsableConnectors(allConnectors);

        Collections.sort(availableConnectors, new AWSConnectorDTO2Comparator());

        return availableConnectors;
    }

    private List<AWSConnectorDTO2> filterNonSSOUsableConnectors(List<AWSConnectorDTO2> availableConnectors) {

        List<AWSConnectorDTO2> filteredConnectors = new ArrayList<AWSConnectorDTO2>();

        // Filter out SessionToken connectors.
        for (AWSConnectorDTO2 awsConnectorEntity : availableConnectors) {

            if (AWSConnectorType.SESSION_TOKEN.name().equals(awsConnectorEntity.getType())) {
                continue;
            }

            filteredConnectors.add(awsConnectorEntity);
        }

        return filteredConnectors;
    }

    private class AWSConnectorDTO2Comparator implements Comparator<AWSConnectorDTO2> {
        @Override public int compare(AWSConnectorDTO2 c1, AWSConnectorDTO2 c2) {
            return Collator.getInstance().compare(c1.getName(), c2.getName());
        }
    }

}
