// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<V> {
    String getPropertyName();

    Class<V> getPropertyType();
}
