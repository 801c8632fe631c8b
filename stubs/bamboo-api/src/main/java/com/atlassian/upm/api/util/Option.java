// Stand-in for Bamboo's API (Atlassian UPM).
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;

public final class Option<A> {
    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(Objects.requireNonNull(value));
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public <B> Option<B> map(Function<? super A, ? extends B> f) {
        return value == null ? none() : option(f.apply(value));
    }

    public A getOrElse(A other) {
        return value == null ? other : value;
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
