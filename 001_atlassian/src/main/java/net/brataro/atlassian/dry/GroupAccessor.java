package net.brataro.atlassian.dry;

import java.util.List;
import java.util.Map;

public interface GroupAccessor {
	/**
	 * @return Returns a list for all groups defined on the system. NOTE: May be
	 *         slow for big systems!
	 */
	List<String> getGroups();
	
	/**
	 * Returns a map of all groups (key: group name, value: group hash code). NOTE: May be
	 * slow and memory intensive for big systems!
	 * @return Map, key: group name, value: group hash code as string
	 */
	Map<String, String> getGroupsMapKeyedByName();
	
	/**
	 * Returns a map of all groups whose name contains the given string (key: group name, value: group hash code).
	 * NOTE: May be slow and memory intensive for big systems!
	 * @return Map, key: group name, value: group hash code as string
	 */
	Map<String, String> getGroupsMapKeyedByNameContainingString(String filter);
	
	/**
	 * Returns a map of all groups (key: group hash code as string, value: group name). NOTE: May be
	 * slow and memory intensive for big systems!
	 * @return Map, key: group hash code as string, value: group name
	 */
	Map<String, String> getGroupsMapKeyedByHashCode();
}
