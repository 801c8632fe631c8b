/*
 * Supplies Guava predicates over AWSConnector, which findByPredicate uses to filter connectors in
 * memory. Each factory method captures the search term in an anonymous Predicate. The string tests
 * go through StringUtils, so a null name or a null term is handled inside the comparison instead
 * of throwing there.
 */
package net.brataro.atlassian.ifaws.ao;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides {@link Predicate} implementations for use with AWS Connectors.
 * 
 */
public final class AWSConnectorPredicates {

    /** Disable constructor for static class. */
    private AWSConnectorPredicates() {}

    /**
     * Get a {@link Predicate} representing an exactly-matching name.
     * 
     * @param searchTerm
     *            Name to exactly-match (case-sensitive).
     * @return {@link Predicate} implementation.
     */
    public static Predicate<AWSConnector> nameEquals(final String searchTerm) {
        return new Predicate<AWSConnector>() {
            @Override
            public boolean apply(@Nullable AWSConnector input) {
                // StringUtils.equals treats two nulls as equal, and a null against a non-null as
                // unequal.
                return StringUtils.equals(input.getName(), searchTerm);
            }
        };
    }

    /**
     * Get a {@link Predicate} representing an exactly-matching name. Case-insensitive.
     * 
     * @param searchTerm
     *            Name to exactly-match (case-insensitive).
     * @return {@link Predicate} implementation.
     */
    public static Predicate<AWSConnector> nameEqualsIgnoreCase(final String searchTerm) {
        return new Predicate<AWSConnector>() {
            @Override
            public boolean apply(@Nullable AWSConnector input) {
                // Like nameEquals, except that "Prod" and "prod" compare equal.
                return StringUtils.equalsIgnoreCase(input.getName(), searchTerm);
            }
        };
    }

    /**
     * Get a {@link Predicate} representing a containing name. Case-insensitive.
     * 
     * @param searchTerm
     *            Name contains term (case-insensitive).
     * @return {@link Predicate} implementation.
     */
    public static Predicate<AWSConnector> nameContainsIgnoreCase(final String searchTerm) {
        return new Predicate<AWSConnector>() {
            @Override
            public boolean apply(@Nullable AWSConnector input) {
                // containsIgnoreCase returns false when either side is null, and an empty term
                // matches every non-null name.
                return StringUtils.containsIgnoreCase(input.getName(), searchTerm);
            }
        };
    }

    /**
     * Create a predicate leveraging {@link StringUtils#containsIgnoreCase(CharSequence, CharSequence)} on all supported
     * fields contained within the {@link AWSConnector} object.
     * 
     * @param searchTerm
     *            Term to look for.
     * @return Predicate.
     */
    public static Predicate<AWSConnector> connectorContainsIgnoreCase(final String searchTerm) {
        return new Predicate<AWSConnector>() {
            @Override
            public boolean apply(@Nullable AWSConnector input) {
                /* Check AWSConnector first. */
                boolean nameMatch = StringUtils.containsIgnoreCase(input.getName(), searchTerm);

                /* Check AWSAccount data. */
                boolean accountNameMatch = StringUtils.containsIgnoreCase(input.getAWSAccount().getName(), searchTerm);
                // The account name and access key ID get the same case-insensitive substring test
                // as the connector name.
                boolean accountKeyIdMatch = StringUtils.containsIgnoreCase(input.getAWSAccount().getAWSAccessKeyId(),
                        searchTerm);

                /* Only exact-match IDs. Otherwise case-insensitive. */
                boolean idMatch = StringUtils.equalsIgnoreCase(input.getId(), searchTerm);
                // A connector matches if any one test passes. The ID test needs the whole ID, so a
                // fragment of an ID matches only if it also appears in the name, the account name
                // or the key ID.
                return nameMatch || idMatch || accountNameMatch || accountKeyIdMatch;
            }
        };
    }
}
