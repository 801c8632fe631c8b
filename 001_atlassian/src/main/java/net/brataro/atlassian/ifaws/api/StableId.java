package net.brataro.atlassian.ifaws.api;

public interface StableId {

    /**
     * Get a stable identifier for this object.
     *
     * @return a stable identifier for this object
     */
    int getStableId();
}
