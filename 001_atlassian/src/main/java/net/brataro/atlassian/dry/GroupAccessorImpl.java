/*
 * Reads groups from the Crowd service in pages of 1000 and gathers them into a list of names or
 * into maps between a group's name and its hashCode rendered as a decimal string. Each public
 * method runs the same loop: build a query for the current start index, add every returned entry,
 * and stop once a page comes back with fewer than 1000 entries; the private builders differ only
 * in result type and in the optional name-contains filter. The whole result is held in memory
 * before being returned.
 */
package net.brataro.atlassian.dry;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupAccessorImpl implements GroupAccessor {
	/**
	 * Source of every group search; each public call issues one search per page.
	 */
	private final CrowdService crowdService;

	// Page size for each group search call
	private final int MAX_GROUPS_TO_FETCH_AT_ONCE = 1000;
	
	public GroupAccessorImpl(CrowdService crowdService) {
		this.crowdService = crowdService;
	}

	@Override
	public List<String> getGroups() {
		
		List<String> groups = new ArrayList<>();
		int startIndex = 0;

		//Search for all the groups...
		boolean allFetched = false;
		
		// Example: 2500 groups give pages at 0, 1000 and 2000 returning 1000, 1000 and 500, ending
		// after the third; exactly 2000 groups needs a third call at 2000 that returns nothing.
		while (!allFetched) {
			int numberFetched = 0;
			EntityQuery<String> query = createQuery(startIndex);
			Iterable<String> availableGroups = crowdService.search(query);
			
			for (final String availableGroup : availableGroups) {
				groups.add(availableGroup);
				numberFetched++;
			}
			
			// We didn't fetch a max number so we know we got them all
			if (numberFetched < MAX_GROUPS_TO_FETCH_AT_ONCE) {
				allFetched = true;
			}
			
			// Advanced by the page size rather than by the count fetched, matching the offset the
			// next query starts at.
			startIndex = startIndex + MAX_GROUPS_TO_FETCH_AT_ONCE;
		}
		
		return groups;
	}

	/**
	 * Asks for group names only, with no restriction, so the search yields String entries instead
	 * of Group objects.
	 */
	@SuppressWarnings("deprecation")
	private EntityQuery<String> createQuery(int startIndex) {
		final SearchRestriction searchRestriction = NullRestrictionImpl.INSTANCE;
				
		final EntityQuery<String> query = QueryBuilder.queryFor(String.class, EntityDescriptor.group(),
				searchRestriction, startIndex, MAX_GROUPS_TO_FETCH_AT_ONCE);
		return query;
	}

	@Override
	public Map<String, String> getGroupsMapKeyedByName() {
		Map<String, String> groups = new HashMap<>();
	
		int startIndex = 0;

		//Search for all the groups...
		boolean allFetched = false;
		
		while (!allFetched) {
			int numberFetched = 0;
			
			EntityQuery<Group> query = createQueryForGroup(startIndex);

			Iterable<Group> availableGroups = crowdService.search(query);
			
			for (final Group availableGroup : availableGroups) {
				// Keyed by name, so a repeated name keeps the hash of the last one seen.
				groups.put(availableGroup.getName(), String.valueOf(availableGroup.hashCode()));
				numberFetched++;
			}

			// We didn't fetch a max number so we know we got them all
			if (numberFetched < MAX_GROUPS_TO_FETCH_AT_ONCE) {
				allFetched = true;
			}
			
			startIndex = startIndex + MAX_GROUPS_TO_FETCH_AT_ONCE;
		}

		return groups;
	}
	
	@Override
	public Map<String, String> getGroupsMapKeyedByNameContainingString(final String filter) {
		Map<String, String> groups = new HashMap<>();
	
		int startIndex = 0;

		//Search for all the groups...
		boolean allFetched = false;
		
		while (!allFetched) {
			int numberFetched = 0;
			
			// The name filter is applied by the search itself, so paging counts only matching
			// groups.
			EntityQuery<Group> query = createQueryForGroupContainingString(startIndex, filter);
			Iterable<Group> availableGroups = crowdService.search(query);
			
			for (final Group availableGroup : availableGroups) {
				groups.put(availableGroup.getName(), String.valueOf(availableGroup.hashCode()));
				numberFetched++;
			}

			// We didn't fetch a max number so we know we got them all
			if (numberFetched < MAX_GROUPS_TO_FETCH_AT_ONCE) {
				allFetched = true;
			}
			
			startIndex = startIndex + MAX_GROUPS_TO_FETCH_AT_ONCE;
		}

		return groups;
	}

	@Override
	public Map<String, String> getGroupsMapKeyedByHashCode() {
		Map<String, String> groups = new HashMap<>();
		
		int startIndex = 0;

		//Search for all the groups...
		boolean allFetched = false;
		
		while (!allFetched) {
			int numberFetched = 0;
			
			EntityQuery<Group> query = createQueryForGroup(startIndex);
			Iterable<Group> availableGroups = crowdService.search(query);
			
			for (final Group availableGroup : availableGroups) {
				// Reversed mapping: keys are hash strings, so two groups with equal hash codes
				// leave only the later name.
				groups.put(String.valueOf(availableGroup.hashCode()), availableGroup.getName());
				numberFetched++;
			}

			// We didn't fetch a max number so we know we got them all
			if (numberFetched < MAX_GROUPS_TO_FETCH_AT_ONCE) {
				allFetched = true;
			}
			
			startIndex = startIndex + MAX_GROUPS_TO_FETCH_AT_ONCE;
		}

		return groups;
	}

	private EntityQuery<Group> createQueryForGroup(int startIndex) {
		final SearchRestriction searchRestriction = NullRestrictionImpl.INSTANCE;
				
		final EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group(),
				searchRestriction, startIndex, MAX_GROUPS_TO_FETCH_AT_ONCE);
		return query;		
	}
	
	/**
	 * Built with the fluent builder: a containment restriction on the group name, then the same
	 * start index and page size as the other queries.
	 */
	private EntityQuery<Group> createQueryForGroupContainingString(int startIndex, final String containingString) {
		final EntityQuery<Group> query = QueryBuilder
				.queryFor(Group.class, EntityDescriptor.group())
				.with(Restriction.on(GroupTermKeys.NAME).containing(containingString))
				.startingAt(startIndex)
				.returningAtMost(MAX_GROUPS_TO_FETCH_AT_ONCE);

		return query;		
	}

}
