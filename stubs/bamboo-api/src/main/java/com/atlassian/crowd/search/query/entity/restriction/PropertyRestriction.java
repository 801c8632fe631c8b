// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public interface PropertyRestriction<V> extends SearchRestriction {
    Property<V> getProperty();

    MatchMode getMatchMode();

    V getValue();
}
