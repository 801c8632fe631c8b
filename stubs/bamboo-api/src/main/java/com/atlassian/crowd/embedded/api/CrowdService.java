// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.query.entity.EntityQuery;

public interface CrowdService {
    <T> Iterable<T> search(EntityQuery<T> query);
}
