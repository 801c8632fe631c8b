/*
 * Returns, as a JSON array sorted for display, the groups whose names contain a filter string.
 * filterResults copies GroupAccessor's name-keyed map into a TreeMap ordered by the default-locale
 * Collator. getPluginInfo then turns each entry, in that order, into an AutocompleteGroupDTO, and
 * the LinkedHashSet keeps the order. An absent filter defaults to the empty string.
 */
package net.brataro.atlassian.ifaws.rest.v2;

import java.text.Collator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.brataro.atlassian.dry.GroupAccessor;

@Path("/autocomplete/groups")
public class AutocompleteGroupResource {

	private final GroupAccessor groupAccessor;

	@Inject
	public AutocompleteGroupResource(GroupAccessor groupAccessor) {
		this.groupAccessor = groupAccessor;
	}

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPluginInfo(@DefaultValue("") @QueryParam("filter") String filter) {
		TreeMap<String, String> filteredMap = filterResults(filter);
		LinkedHashSet<AutocompleteGroupDTO> resultSet = new LinkedHashSet<AutocompleteGroupDTO>();
		for(Map.Entry<String, String> entry : filteredMap.entrySet()) {
			resultSet.add(AutocompleteGroupDTO.fromGroupNameAndHashCode(entry.getKey(), entry.getValue()));
		}
		return Response.ok(resultSet).build();
    }

	private TreeMap<String, String> filterResults(String filter) {
		// The Collator orders names by locale rules rather than raw character codes. Names it
		// compares as equal share a single entry, and the later put wins.
		TreeMap<String, String> resultMapKeyedByName = new TreeMap<String, String>(Collator.getInstance());
		Map<String, String> allGroupsMapKeyedByName = groupAccessor.getGroupsMapKeyedByNameContainingString(filter);
		resultMapKeyedByName.putAll(allGroupsMapKeyedByName);
		return resultMapKeyedByName;
	}
}
