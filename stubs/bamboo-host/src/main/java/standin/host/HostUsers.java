/*
 * Stand-in for Bamboo's user services (UserManager, CrowdService, WebSudoManager, LoginUriProvider): users and groups
 * from a properties file (user=password,group,...; admin.groups and sysadmin.groups name the administrators' groups),
 * the request's user set by the host's HTTP Basic filter.
 */
package standin.host;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HostUsers implements UserManager, CrowdService, WebSudoManager, LoginUriProvider {

    private final Map<String, String> passwords = new TreeMap<>();
    private final Map<String, Set<String>> groups = new TreeMap<>();
    private final Set<String> adminGroups;
    private final Set<String> sysadminGroups;
    private final String contextPath;
    private final ThreadLocal<String> remoteUser = new ThreadLocal<>();

    HostUsers(Properties users, String contextPath) {
        this.contextPath = contextPath;
        adminGroups = split(users.getProperty("admin.groups", ""));
        sysadminGroups = split(users.getProperty("sysadmin.groups", ""));
        for (String name : users.stringPropertyNames()) {
            if (!name.endsWith(".groups")) {
                List<String> values = Arrays.asList(users.getProperty(name).split(","));
                passwords.put(name, values.get(0).trim());
                groups.put(name, split(String.join(",", values.subList(1, values.size()))));
            }
        }
    }

    private static Set<String> split(String csv) {
        return Arrays.stream(csv.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toCollection(TreeSet::new));
    }

    boolean authenticate(String user, String password) {
        return password != null && password.equals(passwords.get(user));
    }

    void setRemoteUser(String user) {
        if (user == null) {
            remoteUser.remove();
        } else {
            remoteUser.set(user);
        }
    }

    @Override
    public UserKey getRemoteUserKey() {
        String user = remoteUser.get();
        return user == null ? null : new UserKey(user);
    }

    @Override
    public UserKey getRemoteUserKey(HttpServletRequest request) {
        String user = request.getRemoteUser();
        return user == null ? null : new UserKey(user);
    }

    @Override
    public UserProfile getRemoteUser() {
        String user = remoteUser.get();
        return user == null ? null : () -> user;
    }

    @Override
    public boolean isUserInGroup(UserKey userKey, String group) {
        return userKey != null && groups.getOrDefault(userKey.getStringValue(), Set.of()).contains(group);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return isSystemAdmin(userKey) || adminGroups.stream().anyMatch(group -> isUserInGroup(userKey, group));
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return sysadminGroups.stream().anyMatch(group -> isUserInGroup(userKey, group));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Iterable<T> search(EntityQuery<T> query) {
        Set<String> names = new TreeSet<>(adminGroups);
        names.addAll(sysadminGroups);
        groups.values().forEach(names::addAll);
        if (query.getSearchRestriction() instanceof PropertyRestriction) {
            String term = String.valueOf(((PropertyRestriction<?>) query.getSearchRestriction()).getValue()).toLowerCase();
            names.removeIf(name -> !name.toLowerCase().contains(term));
        }
        return names.stream()
                .skip(query.getStartIndex())
                .limit(query.getMaxResults() < 0 ? Long.MAX_VALUE : query.getMaxResults())
                .map(name -> query.getReturnType() == String.class ? (T) name : (T) new HostGroup(name))
                .collect(Collectors.toList());
    }

    /** A group that equals, and hashes as, any group of its name (the hash is the group's id in forms). */
    private record HostGroup(String name) implements Group {
        @Override
        public String getName() {
            return name;
        }
    }

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) {
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        return URI.create(contextPath + "/userlogin.action?os_destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
