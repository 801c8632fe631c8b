/*
 * Persists AWS connectors and their groups through Active Objects, and hands callers
 * AWSConnectorEntityImpl wrappers instead of raw AO entities. Each public method runs its work
 * inside ao.executeInTransaction. The private OutsideTransaction helpers hold the shared logic, so
 * composite operations such as addGroups, updateGroups and removeAllGroups can call them
 * repeatedly within one transaction. After any change the connector is re-read by ID, so the
 * returned wrapper reflects the stored state, including its group rows. Name searches load every
 * connector, filter them in memory with AWSConnectorPredicates, sort them case-insensitively by
 * name, and then page the result by limit and offset.
 */
package net.brataro.atlassian.ifaws.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.brataro.atlassian.ifaws.api.AWSConnectorScope;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntity;
import net.brataro.atlassian.ifaws.model.AWSConnectorEntityImpl;

/**
 * Implementation of the {@link AWSConnectorPersistenceService} service.
 * 
 */
public class AWSConnectorPersistenceServiceImpl implements AWSConnectorPersistenceService {

    /**
     * Active Objects handle used for every read, write and transaction in this service; it is set
     * once in the constructor and never replaced.
     */
    private final ActiveObjects ao;

    /**
     * Create new service for AWSConnector persistence.
     * 
     * @param ao
     *            Active Objects to use.
     */
    public AWSConnectorPersistenceServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public AWSConnectorEntity getById(final String id) {
        // Looks the connector up by primary key inside a transaction; an unknown ID yields null
        // rather than a wrapper, because createAWSConnectorOrNull passes null through.
        AWSConnector aoEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                return getByIdOutsideTransaction(id);
            }
        });
        return createAWSConnectorOrNull(aoEntity);
    }

    /**
     * Perform getById(String) outside of transaction (ie: no boilerplate around it).
     * 
     * @param id
     *            AWSConnector ID to search for.
     * @return Resulting AWSConnector object, or {@code null} if not found.
     */
    private AWSConnector getByIdOutsideTransaction(String id) {
        // Callers that are already inside a transaction use this directly to re-read a connector
        // after changing it or its groups.
        return ao.get(AWSConnector.class, id);
    }

    @Override
    public AWSConnectorEntity getByV1Id(final int v1Id) {
        AWSConnector aoEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                // Matches the integer V1_ID column rather than the UUID primary key.
                String whereClause = "V1_ID = ?";
                int param = v1Id;
                Query query = Query.select().where(whereClause, param);
                AWSConnector[] matches = ao.find(AWSConnector.class, query);
                // If several rows share the same V1_ID, only the first one the query returns is
                // used; no rows gives null.
                return matches.length > 0 ? matches[0] : null;
            }
        });
        return createAWSConnectorOrNull(aoEntity);
    }

    @Override
    public AWSConnectorEntity create(final Map<String, Object> params) {
        AWSConnector aoEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                // The params map goes to ao.create as is, so its keys are taken as the entity's
                // column names.
                AWSConnector awsConnector = ao.create(AWSConnector.class, params);
                return awsConnector;
            }
        });
        return createAWSConnectorOrNull(aoEntity);
    }

    @Override
    public AWSConnectorEntity save(AWSConnectorEntity awsConnector) {
        // The AO entity is pulled out of the wrapper first because the anonymous callback can only
        // capture final locals.
        final AWSConnector originalEntity = awsConnector.getAWSConnectorEntity();
        AWSConnector updatedEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                // Writes the entity's pending changes, then re-reads it by ID so the returned
                // wrapper reflects what was stored.
                originalEntity.save();
                return getByIdOutsideTransaction(originalEntity.getId());
            }
        });
        return createAWSConnectorOrNull(updatedEntity);
    }

    @Override
    public void delete(AWSConnectorEntity awsConnector) {
        final AWSConnector originalEntity = awsConnector.getAWSConnectorEntity();
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // Group rows are deleted before the connector itself, so no group row is left
                // pointing at a removed connector.
                ao.delete(originalEntity.getGroups());
                ao.delete(new RawEntity[] {originalEntity});
                return null;
            }
        });
    }

    /**
     * Add a group to the given AWSConnector, if not already there.
     * 
     * @param awsConnector
     *            AWSConnectorEntity to add group to.
     * @param name
     *            Group name.
     * @return AWSConnectorEntity.
     */
    @Override
    public AWSConnectorEntity addGroup(AWSConnectorEntity awsConnector, final String name) {
        final AWSConnector originalEntity = awsConnector.getAWSConnectorEntity();
        AWSConnector updatedEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                // Delegates to the shared helper, so adding one group and adding many go through
                // the same duplicate check.
                return addGroupOutsideTransaction(originalEntity, name);
            }
        });
        return createAWSConnectorOrNull(updatedEntity);
    }

    /**
     * Add a group to the given AWSConnector.
     * 
     * @param awsConnector
     *            Entity to add group to.
     * @param name
     *            Name of group to add.
     * @return Always returns AWSConnector entity.
     */
    private AWSConnector addGroupOutsideTransaction(AWSConnector awsConnector, String name) {
        /* Skip add if group already there. */
        for (AWSConnectorGroup group : awsConnector.getGroups()) {
            // Names are compared case-insensitively, so adding "Dev" when "dev" exists creates
            // nothing and returns the connector unchanged.
            if (group.getName().equalsIgnoreCase(name))
                return awsConnector;
        }

        // The new group row is created with only its NAME; the link to the connector is set after
        // creation.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("NAME", name);

        AWSConnectorGroup group = ao.create(AWSConnectorGroup.class, params);
        // Links the group to its connector and saves that link before the connector is re-read.
        group.setAWSConnector(awsConnector);
        group.save();
        // Re-read so that the returned connector's group list includes the new row.
        awsConnector = getByIdOutsideTransaction(awsConnector.getId());

        return awsConnector;
    }

    @Override
    public AWSConnectorEntity addGroups(AWSConnectorEntity awsConnector, final String[] groups) {
        final AWSConnector originalEntity = awsConnector.getAWSConnectorEntity();
        AWSConnector updatedEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                // Every name goes through the duplicate check, so repeated or already present
                // names add nothing; an empty array only re-reads the connector.
                for (String groupName : groups) {
                    addGroupOutsideTransaction(originalEntity, groupName);
                }
                return getByIdOutsideTransaction(originalEntity.getId());
            }
        });
        return createAWSConnectorOrNull(updatedEntity);
    }

    @Override
    public AWSConnectorEntity updateGroups(final AWSConnectorEntity awsConnector, final String[] groups) {
        final AWSConnector originalEntity = awsConnector.getAWSConnectorEntity();
        AWSConnector updatedEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                
        	/* Add missing groups */
                ArrayList<String> desiredGroups = Lists.newArrayList(groups);
                // groupsToAdd is the desired list minus the names the connector already has, using
                // equals (case-sensitive) comparison; for example, desired [a, b] and existing [b,
                // c] leave [a] to add.
                ArrayList<String> existingGroups = Lists.newArrayList(awsConnector.getGroupNames());
                ArrayList<String> groupsToAdd = Lists.newArrayList(groups);
                groupsToAdd.removeAll(existingGroups);
                for (String groupToAdd : groupsToAdd) {
                    addGroupOutsideTransaction(originalEntity, groupToAdd);
                }
                
                /* Remove unwanted groups */
                ArrayList<String> groupsToRemove = Lists.newArrayList(awsConnector.getGroupNames());
                // groupsToRemove is the connector's names minus the desired ones, which gives [c]
                // in the example above; a name just added is always in desiredGroups, so it never
                // lands here.
                groupsToRemove.removeAll(desiredGroups);
                for (String groupToRemove : groupsToRemove) {
                    // A name that matches a desired name ignoring case is kept, because the add
                    // step treats it as already present.
                    if (desiredGroups.stream().anyMatch(groupToRemove::equalsIgnoreCase))
                        continue;
                    // Removal by name matches case-insensitively and deletes only the first
                    // matching group.
                    removeGroupByNameOutsideTransaction(originalEntity, groupToRemove);
                }
                
                // One final re-read returns the connector with both the additions and the removals
                // applied.
                return getByIdOutsideTransaction(originalEntity.getId());
            }
        });
        return createAWSConnectorOrNull(updatedEntity);
    }

    @Override
    public AWSConnectorEntity removeGroup(AWSConnectorEntity awsConnector, final AWSConnectorGroup group) {
        final AWSConnector originalEntity = awsConnector.getAWSConnectorEntity();
        AWSConnector updatedEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                // The helper throws IllegalArgumentException when the group's connector ID differs
                // from this connector's ID.
                return removeGroupOutsideTransaction(originalEntity, group);
            }
        });
        return createAWSConnectorOrNull(updatedEntity);
    }

    /**
     * Remove given group from given AWSConnector entity.
     * 
     * @param awsConnector
     *            AWSConnector entity to return updated AWSConnector as.
     * @param group
     *            AWSConnectorGroup to remove.
     * @return AWSConnector with the requested group removed.
     */
    private AWSConnector removeGroupOutsideTransaction(AWSConnector awsConnector, AWSConnectorGroup group) {
        /* Avoid erroneous requests. */
        if (!awsConnector.getId().equals(group.getAWSConnector().getId()))
            throw new IllegalArgumentException("Group is not contained in given connector");
        /* Perform the delete. */
        ao.delete(new RawEntity[] {group});
        /* Refresh the parent connector and return. */
        awsConnector = getByIdOutsideTransaction(awsConnector.getId());
        // The refreshed connector no longer lists the deleted group.
        return awsConnector;
    }

    /**
     * Remove all groups associated with the AWSConnectorEntity.
     * 
     * @param awsConnector
     *            AWSConnectorEntity to remove groups from.
     * @return The updated AWSConnectorEntity with the groups removed.
     */
    @Override
    public AWSConnectorEntity removeAllGroups(AWSConnectorEntity awsConnector) {
        final AWSConnector originalEntity = awsConnector.getAWSConnectorEntity();
        AWSConnector updatedEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                // Each group goes through the ID-checked removal one at a time; a connector with
                // no groups is only re-read.
                for (AWSConnectorGroup group : originalEntity.getGroups()) {
                    removeGroupOutsideTransaction(originalEntity, group);
                }
                return getByIdOutsideTransaction(originalEntity.getId());
            }
        });
        return createAWSConnectorOrNull(updatedEntity);
    }

    @Override
    public AWSConnectorEntity removeGroupByName(AWSConnectorEntity awsConnector, final String name) {
        final AWSConnector originalEntity = awsConnector.getAWSConnectorEntity();
        AWSConnector updatedEntity = ao.executeInTransaction(new TransactionCallback<AWSConnector>() {
            @Override
            public AWSConnector doInTransaction() {
                // A name that matches no group leaves the connector unchanged, and the method
                // still returns a fresh wrapper.
                return removeGroupByNameOutsideTransaction(originalEntity, name);
            }
        });
        return createAWSConnectorOrNull(updatedEntity);
    }

    /**
     * Remove group from given AWSConnectorEntity entity if it contains the named group.
     * 
     * @param awsConnector
     *            AWSConnectorEntity to remove group from.
     * @param name
     *            Name of group to remove.
     * @return Updated AWSConnector entity with matching group removed.
     */
    private AWSConnector removeGroupByNameOutsideTransaction(AWSConnector awsConnector, String name) {
        /* Get the first group matching name (case-insensitive). */
        AWSConnectorGroup foundGroup = null;
        for (AWSConnectorGroup group : awsConnector.getGroups()) {
            // Only the first case-insensitive match is removed; if two groups differ only by case,
            // the other one stays.
            if (group.getName().equalsIgnoreCase(name)) {
                foundGroup = group;
                break;
            }
        }

        /* Skip removal if cannot find group. */
        if (null == foundGroup)
            return awsConnector;

        // The ID check in the helper passes here because the group was taken from this connector's
        // own list.
        return removeGroupOutsideTransaction(awsConnector, foundGroup);
    }

    @Override
    public AWSConnectorEntity[] findAll() {
        AWSConnector[] aoEntities = ao.executeInTransaction(new TransactionCallback<AWSConnector[]>() {
            @Override
            public AWSConnector[] doInTransaction() {
                // Sorting is done in the query here, unlike the name searches, which sort in
                // memory.
                String orderClause = "NAME ASC";
                Query query = Query.select().order(orderClause);
                return ao.find(AWSConnector.class, query);
            }
        });
        return createAWSConnectorArray(aoEntities);
    }

    @Override
    public AWSConnectorEntity[] findByExactNameCI(final String name) {
        // Exact name match that ignores case; several connectors can match, so an array is
        // returned, sorted by name.
        return ao.executeInTransaction(new TransactionCallback<AWSConnectorEntity[]>() {
            @Override
            public AWSConnectorEntity[] doInTransaction() {
                Predicate<AWSConnector> predicate = AWSConnectorPredicates.nameEqualsIgnoreCase(name);
                return findByPredicate(predicate);
            }
        });
    }

    @Override
    public AWSConnectorEntity[] findByName(String substring, int limit) {
        // Same as the paged overload with offset 0, so the first limit matches are returned.
        return findByName(substring, limit, 0);
    }

    @Override
    public AWSConnectorEntity[] findByName(final String substring, final int limit, final int offset) {
        return ao.executeInTransaction(new TransactionCallback<AWSConnectorEntity[]>() {
            @Override
            public AWSConnectorEntity[] doInTransaction() {
                /* Get matching entities sorted by name. */
                Predicate<AWSConnector> predicate = AWSConnectorPredicates.nameContainsIgnoreCase(substring);
                // Every connector is loaded and filtered before paging, so the cost grows with the
                // total number of connectors, not with limit.
                AWSConnectorEntity[] allMatches = findByPredicate(predicate);
                return extractByLimitAndOffset(allMatches, limit, offset);
            }
        });
    }

    @Override
    public AWSConnectorEntity[] findByFuzzySearch(final String substring, final int limit) {
        return ao.executeInTransaction(new TransactionCallback<AWSConnectorEntity[]>() {
            @Override
            public AWSConnectorEntity[] doInTransaction() {
                // Delegates to the three-argument overload with offset 0, inside a transaction.
                return findByFuzzySearch(substring, limit, 0);
            }
        });
    }

    @Override
    public AWSConnectorEntity[] findByFuzzySearch(final String substring, final int limit, final int offset) {
        // A connector matches when the term appears in its name, its account name or its access
        // key ID, or when the term equals its ID.
        Predicate<AWSConnector> predicate = AWSConnectorPredicates.connectorContainsIgnoreCase(substring);
        AWSConnectorEntity[] allMatches = findByPredicate(predicate);
        return extractByLimitAndOffset(allMatches, limit, offset);
    }

    @Override
    public AWSConnectorEntity[] findByGroups(final String[] groupNames) {
        return ao.executeInTransaction(new TransactionCallback<AWSConnectorEntity[]>() {
            @Override
            public AWSConnectorEntity[] doInTransaction() {
                /*
                 * Bulk find groups and connector IDs and convert to entities in second pass.
                 */
                Set<AWSConnectorGroup> foundGroups = new HashSet<AWSConnectorGroup>();
                // One query runs for each requested name, and every returned group is collected
                // into one set.
                for (String groupName : groupNames) {
                    AWSConnectorGroup[] partialResult = findByGroup(groupName);
                    foundGroups.addAll(Arrays.asList(partialResult));
                }

                /* Iterate over groups to get parent AWSConnectors. */
                Set<AWSConnectorEntity> result = new HashSet<AWSConnectorEntity>();
                for (AWSConnectorGroup group : foundGroups) {
                    // Each found group contributes its parent connector. Merging of duplicates in
                    // the result set depends on AWSConnectorEntityImpl's equals and hashCode, and
                    // the HashSet gives the returned array no defined order.
                    result.add(new AWSConnectorEntityImpl(group.getAWSConnector()));
                }

                return result.toArray(new AWSConnectorEntity[result.size()]);
            }
        });
    }

    /**
     * Find all Groups matching name.
     * 
     * @param groupName
     *            Name to match exactly (case-sensitive).
     * @return AWSConnectorGroups matching name.
     */
    private AWSConnectorGroup[] findByGroup(String groupName) {
        return ao.find(AWSConnectorGroup.class, "NAME = ?", groupName);
    }

    /**
     * Find all matching AWSConnectors with given scope.
     * 
     * @param scope
     *            AWSConnectorScope to match.
     * @return AWSConnectors matching scope.
     */
    @Override
    public AWSConnectorEntity[] findByScope(final AWSConnectorScope scope) {
        AWSConnector[] aoEntities = ao.executeInTransaction(new TransactionCallback<AWSConnector[]>() {
            @Override
            public AWSConnector[] doInTransaction() {
                String whereClause = "SCOPE= ?";
                String orderClause = "NAME ASC";
                // The scope is compared by its enum constant's name(), and the matches are ordered
                // by name.
                Query query = Query.select().where(whereClause, scope.name()).order(orderClause);
                return ao.find(AWSConnector.class, query);
            }
        });
        return createAWSConnectorArray(aoEntities);
    }

    /**
     * Perform a predicate find against all AWSConnectors.
     * 
     * @param predicate
     *            Predicate to compare AWSConnector against.
     * @return Array of AWSConnectorEntities matching the predicate.
     */
    @Override
    public AWSConnectorEntity[] findByPredicate(Predicate<AWSConnector> predicate) {
        // Loads every connector and opens no transaction of its own; the ImmutableSet copy drops
        // entries that are equal by equals before filtering.
        AWSConnector[] allConnectorsArray = ao.find(AWSConnector.class);
        Set<AWSConnector> allConnectors = ImmutableSet.copyOf(allConnectorsArray);
        Comparator<AWSConnector> comparator = createAWSConnectorNameComparator();
        // Iterables.filter is lazy, and sortedCopy consumes it once to build a new list ordered by
        // the comparator below.
        List<AWSConnector> sortedFiltered = Ordering.from(comparator).sortedCopy(Iterables.filter(allConnectors,
                predicate));
        return createAWSConnectorArray(sortedFiltered);
    }

    /**
     * Create a Comparator for sorting a list of AWSConnectors by name.
     * 
     * @return Comparator.
     */
    private Comparator<AWSConnector> createAWSConnectorNameComparator() {
        Comparator<AWSConnector> comparator = new Comparator<AWSConnector>() {
            @Override
            public int compare(AWSConnector connector1, AWSConnector connector2) {
                String name1 = connector1.getName();
                String name2 = connector2.getName();
                // compareToIgnoreCase puts "alpha" before "Beta", whereas plain compareTo would
                // put every uppercase-initial name first.
                return name1.compareToIgnoreCase(name2);
            }
        };
        return comparator;
    }

    @Override
    public Map<String, Object> createEmptyPropertyMap() {
        // Builds a template keyed like the entity's columns: empty strings for the text fields,
        // null for ID, account, duration, scope and V1 ID, and an empty array for GROUPS.
        Map<String, Object> emptyMap = new HashMap<String, Object>();
        emptyMap.put("ID", null);
        emptyMap.put("NAME", "");
        emptyMap.put("TYPE", "");
        emptyMap.put("AWS_ACCOUNTID", null);
        emptyMap.put("ROLE_ARN", "");
        emptyMap.put("EXTERNAL_ID", "");
        emptyMap.put("IAM_POLICY", "");
        emptyMap.put("IAM_POLICY_ARNS", "");
        emptyMap.put("DURATION_SECONDS_MAX", null);
        emptyMap.put("GROUPS", new String[] {});
        emptyMap.put("SCOPE", null);
        emptyMap.put("V1_ID", null);

        return emptyMap;
    }

    @Override
    public Map<String, Object> toPropertyMap(AWSConnectorEntity awsConnector) {
        // Uses the same keys as createEmptyPropertyMap, filled from the entity; GROUPS holds group
        // names, not group entities.
        Map<String, Object> emptyMap = new HashMap<String, Object>();
        emptyMap.put("ID", awsConnector.getId());
        emptyMap.put("NAME", awsConnector.getName());
        emptyMap.put("TYPE", awsConnector.getType());
        emptyMap.put("AWS_ACCOUNTID", awsConnector.getAWSAccount());
        emptyMap.put("ROLE_ARN", awsConnector.getRoleArn());
        emptyMap.put("EXTERNAL_ID", awsConnector.getExternalId());
        emptyMap.put("IAM_POLICY", awsConnector.getIAMPolicy());
        emptyMap.put("IAM_POLICY_ARNS", awsConnector.getIAMPolicyArns());
        emptyMap.put("DURATION_SECONDS_MAX", awsConnector.getDurationSecondsMax());
        emptyMap.put("GROUPS", awsConnector.getGroupNames());
        emptyMap.put("SCOPE", awsConnector.getScope());
        emptyMap.put("V1_ID", awsConnector.getV1Id());

        return emptyMap;
    }

    /**
     * Apply limit and offset to existing array.
     * 
     * @param allMatches
     *            Array to manipulate.
     * @param limit
     *            Limit to apply.
     * @param offset
     *            Offset to apply.
     * @return Array with limit and offset applied.
     */
    private AWSConnectorEntity[] extractByLimitAndOffset(AWSConnectorEntity[] allMatches, int limit, int offset) {
        /* Skip unneccessary extraction. */
        if (0 == offset) {
            // With no offset the array is returned as is when it fits, otherwise only its first
            // limit elements; for example, 10 matches with limit 3 give elements 0 to 2.
            if (allMatches.length <= limit)
                return allMatches;
            else
                return Arrays.copyOfRange(allMatches, 0, limit);
        }

        /* Offset has no effect if out of range. */
        if (allMatches.length >= offset) {
            // copyLimit is clipped to the array length; for example, 10 matches with limit 3 and
            // offset 8 give 11, clipped to 10, so elements 8 and 9 come back. An offset equal to
            // the length yields an empty copy.
            int copyLimit = offset + limit;
            int maxLimit = allMatches.length;
            if (maxLimit < copyLimit)
                copyLimit = maxLimit;
            return Arrays.copyOfRange(allMatches, offset, copyLimit);
        } else {
            // An offset past the end returns an empty array rather than throwing.
            return new AWSConnectorEntity[] {};
        }
    }

    /**
     * Perform a simple null-check before allocating the entity, else returning null.
     * 
     * @param aoEntity
     *            AO entity to check for null.
     * @return Entity version of aoEntity, if not null.
     */
    private AWSConnectorEntity createAWSConnectorOrNull(AWSConnector aoEntity) {
        // Lets lookups that find nothing return null to the caller instead of a wrapper around
        // null.
        if (null != aoEntity)
            return new AWSConnectorEntityImpl(aoEntity);
        else
            return null;
    }

    /**
     * Convert an array of AWSConnectors to an array of AWSConnectorEntities.
     * 
     * @param aoEntities
     *            AWSConnectors to convert.
     * @return AWSConnectorEntity version of aoEntities.
     */
    private AWSConnectorEntity[] createAWSConnectorArray(AWSConnector[] aoEntities) {
        // Keeps the input order, so a query result sorted by name stays sorted.
        AWSConnectorEntity[] results = new AWSConnectorEntity[aoEntities.length];
        for (int i = 0; i < aoEntities.length; i++) {
            results[i] = new AWSConnectorEntityImpl(aoEntities[i]);
        }
        return results;
    }

    /**
     * Convert an instance of {@link List} containing AWSConnector instances to an array of AWSConnectorEntity objects.
     * This method is most useful for usage with Guava Collections Library implementations.
     * 
     * @param sortedFiltered
     *            Instance of {@link List} containing matching AWSConnector instances.
     * @return Array containing matching {@link AWSConnectorEntity} objects.
     */
    private AWSConnectorEntity[] createAWSConnectorArray(List<AWSConnector> sortedFiltered) {
        // Keeps the list order, which findByPredicate relies on to return name-sorted results.
        AWSConnectorEntity[] results = new AWSConnectorEntity[sortedFiltered.size()];
        for (int i = 0; i < sortedFiltered.size(); i++) {
            results[i] = new AWSConnectorEntityImpl(sortedFiltered.get(i));
        }
        return results;
    }
}
