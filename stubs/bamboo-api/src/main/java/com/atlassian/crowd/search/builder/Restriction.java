// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;

public class Restriction {
    public static <V> PropertyRestrictionBuilder<V> on(Property<V> property) {
        return new PropertyRestrictionBuilder<>(property);
    }

    public static class PropertyRestrictionBuilder<V> {
        private final Property<V> property;

        PropertyRestrictionBuilder(Property<V> property) {
            this.property = property;
        }

        public PropertyRestriction<V> containing(V value) {
            return new TermRestriction<>(property, MatchMode.CONTAINS, value);
        }
    }
}
