// Stand-in for Bamboo's API.
package com.atlassian.bamboo.plan;

public final class PlanKey {
    private final String key;

    PlanKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlanKey && key.equals(((PlanKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
