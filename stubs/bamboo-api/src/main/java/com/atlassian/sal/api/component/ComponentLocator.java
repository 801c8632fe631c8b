// Stand-in for Bamboo's API (Atlassian SAL).
package com.atlassian.sal.api.component;

import standin.host.HostServices;

public abstract class ComponentLocator {
    public static <T> T getComponent(Class<T> type) {
        return HostServices.lookup(type);
    }
}
