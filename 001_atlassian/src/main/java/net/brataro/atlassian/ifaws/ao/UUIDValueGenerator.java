/*
 * Produces new primary keys for UUIDEntity rows as random UUID strings and ignores its
 * EntityManager argument.
 */
package net.brataro.atlassian.ifaws.ao;

import java.util.UUID;

import net.java.ao.EntityManager;
import net.java.ao.ValueGenerator;

/**
 * Generator for random UUIDs.
 * 
 */
public class UUIDValueGenerator implements ValueGenerator<String> {

    /*
     * @see net.java.ao.ValueGenerator#generateValue(net.java.ao.EntityManager)
     */
    @Override
    public String generateValue(EntityManager manager) {
        return UUID.randomUUID().toString();
    }
}
