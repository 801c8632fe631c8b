// Stand-in for Bamboo's API (Atlassian Crowd).
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;

public class GroupTermKeys {
    public static final Property<String> NAME = new PropertyImpl<>("name", String.class);
}
