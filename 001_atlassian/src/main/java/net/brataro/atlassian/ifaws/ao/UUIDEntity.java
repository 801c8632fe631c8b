/*
 * Base interface for Active Objects entities keyed by a string UUID instead of a numeric ID.
 */
package net.brataro.atlassian.ifaws.ao;

import net.java.ao.Accessor;
import net.java.ao.Generator;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/**
 * An extension of a regular {@link RawEntity} for users which need entities with UUID keys.
 * 
 */
public interface UUIDEntity extends RawEntity<String> {
    /**
     * Filled by UUIDValueGenerator when a row is created, so callers never supply the key.
     */
    @Accessor("ID")
    @NotNull
    @PrimaryKey
    @Generator(value = UUIDValueGenerator.class)
    public String getId();
}
