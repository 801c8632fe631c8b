// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.search.query.entity.restriction;

public class TermRestriction<V> implements PropertyRestriction<V> {
    private final Property<V> property;
    private final MatchMode matchMode;
    private final V value;

    public TermRestriction(Property<V> property, MatchMode matchMode, V value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    @Override
    public Property<V> getProperty() {
        return property;
    }

    @Override
    public MatchMode getMatchMode() {
        return matchMode;
    }

    @Override
    public V getValue() {
        return value;
    }
}
