// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;

public class QueryBuilder {
    public static <T> EntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity,
                                              SearchRestriction restriction, int startIndex, int maxResults) {
        return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    public static class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private SearchRestriction restriction = NullRestrictionImpl.INSTANCE;
        private int startIndex;

        PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public PartialEntityQuery<T> startingAt(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, startIndex, maxResults);
        }
    }
}
