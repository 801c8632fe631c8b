/*
 * Wraps an Iterable as a DTOCollection. Its size is either given to the constructor or counted
 * from the values on first request and then cached.
 */
package net.brataro.atlassian.ifaws.rest.common;

import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;

/**
 * Default implementation to represent a collection.
 *
 */
public class DTOCollectionImpl<T> implements DTOCollection<T> {
    private final Iterable<T> values;
    /**
     * Null means the size is not yet known; a boxed Integer is used so this unset state differs
     * from a real size of zero.
     */
    private volatile Integer size;

    /**
     * Constructor
     * @param values The objects represented within the collection.
     */
    public DTOCollectionImpl(Iterable<T> values) {
        this.values = values;
    }

    /**
     * Constructor
     * @param values The objects represented within the collection.
     * @param size Size value representing the collection. This need not necessarily simply represent the 
     * number of objects represented by the collection, but may have to do with other information.
     */
    public DTOCollectionImpl(Iterable<T> values, int size) {
        this(values);
        this.size = size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull Iterable<T> getValues() {
        return values;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSize() {
        // Counting happens only once, so if the wrapped iterable changes after the first call, the
        // cached size is not refreshed.
        if (size == null) {
            inspectValues();
        }

        return size;
    }

    private synchronized void inspectValues() {
        this.size = Iterables.size(values);
    }
}
