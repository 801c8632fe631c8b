/*
 * Stand-in for Bamboo's web layer: Jetty on 127.0.0.1 under /bamboo, HTTP Basic sign-in, each plugin <servlet> at
 * /plugins/servlet/<url-pattern> behind its <servlet-filter>s, each <rest> module at /rest/<path>/<version>/ (Jersey 1).
 */
package standin.host;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.dom4j.Element;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

class HostWeb {

    private static final int EXACT = 100000;
    private static final int INNER_WILDCARD = 50000;

    private final BambooHost host;
    private final HostUsers users;
    private final Server server;
    private final ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    private final List<Mapping<Servlet>> servlets = new ArrayList<>();
    private final List<Mapping<Filter>> filters = new ArrayList<>();

    private static final class Mapping<T> {
        final HostPlugin plugin;
        final T target;
        final String pattern;
        final Pattern glob;

        Mapping(HostPlugin plugin, T target, String pattern) {
            this.plugin = plugin;
            this.target = target;
            this.pattern = pattern;
            glob = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
        }
    }

    HostWeb(BambooHost host, HostUsers users, int port) {
        this.host = host;
        this.users = users;
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        handler.setContextPath(HostApplication.CONTEXT_PATH);
        server.setHandler(handler);
    }

    void start() throws Exception {
        handler.addFilter(new FilterHolder(new SignIn()), "/*", null);
        handler.addFilter(new FilterHolder(new PluginFilters()), "/*", null);
        handler.addServlet(new ServletHolder(new Login()), "/userlogin.action");
        handler.addServlet(new ServletHolder(new PluginServlets()), "/plugins/servlet/*");
        ServletContext servletContext = handler.getServletContext();
        for (HostPlugin plugin : host.plugins()) {
            host.inPlugin(plugin, () -> {
                for (Element element : plugin.getDescriptor().elements("servlet-filter")) {
                    Filter filter = (Filter) plugin.create(element.attributeValue("class"));
                    filter.init(filterConfig(config(element, servletContext)));
                    for (Element pattern : element.elements("url-pattern")) {
                        String path = pattern.getTextTrim();
                        filters.add(new Mapping<>(plugin, filter, path.startsWith("/plugins/") || path.startsWith("/rest/") ? path : "/plugins/servlet" + path));
                    }
                }
                for (Element element : plugin.getDescriptor().elements("servlet")) {
                    Servlet servlet = (Servlet) plugin.create(element.attributeValue("class"));
                    servlet.init(config(element, servletContext));
                    for (Element pattern : element.elements("url-pattern")) {
                        servlets.add(new Mapping<>(plugin, servlet, pattern.getTextTrim()));
                    }
                }
                for (Element element : plugin.getDescriptor().elements("rest")) {
                    addRest(plugin, element);
                }
                return null;
            });
        }
        servlets.sort((a, b) -> rank(b) - rank(a));
        server.start();
    }

    /** Exact patterns first, then patterns with an inner wildcard, then the longest "/prefix/*". */
    private static int rank(Mapping<?> mapping) {
        boolean prefix = mapping.pattern.endsWith("/*") && mapping.pattern.indexOf('*') == mapping.pattern.length() - 1;
        return !mapping.pattern.contains("*") ? EXACT : !prefix ? INNER_WILDCARD : mapping.pattern.length();
    }

    private void addRest(HostPlugin plugin, Element element) {
        Set<Object> singletons = new HashSet<>();
        singletons.add(new JacksonJaxbJsonProvider());
        for (Element packageElement : element.elements("package")) {
            for (Class<?> type : plugin.classes(plugin.classNames(packageElement.getTextTrim() + ".",
                    m -> m.hasAnnotation(Path.class.getName()) || m.hasAnnotation(Provider.class.getName())))) {
                singletons.add(plugin.create(type));
            }
        }
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().addAll(singletons);
        ServletContainer jersey = new ServletContainer(config);
        String path = "/rest" + element.attributeValue("path") + "/" + element.attributeValue("version");
        ServletHolder holder = new ServletHolder(new HttpServlet() {
            @Override
            public void init(ServletConfig servletConfig) throws ServletException {
                try {
                    host.inPlugin(plugin, () -> {
                        jersey.init(servletConfig);
                        return null;
                    });
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }

            @Override
            public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                inPlugin(plugin, () -> jersey.service(request, response));
            }
        });
        holder.setInitOrder(1);
        handler.addServlet(holder, path + "/*");
    }

    private static ServletConfig config(Element element, ServletContext servletContext) {
        Map<String, String> params = new HashMap<>();
        for (Element param : element.elements("init-param")) {
            params.put(param.elementTextTrim("param-name"), param.elementTextTrim("param-value"));
        }
        return new ServletConfig() {
            @Override
            public String getServletName() {
                return element.attributeValue("key");
            }

            @Override
            public ServletContext getServletContext() {
                return servletContext;
            }

            @Override
            public String getInitParameter(String name) {
                return params.get(name);
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return Collections.enumeration(params.keySet());
            }
        };
    }

    private static FilterConfig filterConfig(ServletConfig config) {
        return new FilterConfig() {
            @Override
            public String getFilterName() {
                return config.getServletName();
            }

            @Override
            public ServletContext getServletContext() {
                return config.getServletContext();
            }

            @Override
            public String getInitParameter(String name) {
                return config.getInitParameter(name);
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return config.getInitParameterNames();
            }
        };
    }

    void stop() throws Exception {
        server.stop();
    }

    void join() throws InterruptedException {
        server.join();
    }

    private interface Work {
        void run() throws IOException, ServletException;
    }

    private void inPlugin(HostPlugin plugin, Work work) throws IOException, ServletException {
        try {
            host.inPlugin(plugin, () -> {
                work.run();
                return null;
            });
        } catch (IOException | ServletException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private static String path(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    /** HTTP Basic: a known user and password sets the request's remote user; a wrong one is refused. */
    private final class SignIn implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            String header = request.getHeader("Authorization");
            String user = null;
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                if (credentials.length < 2 || !users.authenticate(credentials[0], credentials[1])) {
                    challenge((HttpServletResponse) resp);
                    return;
                }
                user = credentials[0];
            }
            String remoteUser = user;
            users.setRemoteUser(remoteUser);
            try {
                chain.doFilter(new HttpServletRequestWrapper(request) {
                    @Override
                    public String getRemoteUser() {
                        return remoteUser;
                    }

                    @Override
                    public java.security.Principal getUserPrincipal() {
                        return remoteUser == null ? null : () -> remoteUser;
                    }
                }, resp);
            } finally {
                users.setRemoteUser(null);
            }
        }
    }

    private static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"Bamboo\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /** The login page the plugins send users to: asks for HTTP Basic, then goes on to os_destination. */
    private static final class Login extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (request.getRemoteUser() == null) {
                challenge(response);
                return;
            }
            String destination = request.getParameter("os_destination");
            response.sendRedirect(destination != null ? destination : request.getContextPath() + "/");
        }
    }

    /** Runs the plugins' servlet filters whose url-pattern matches, in descriptor order. */
    private final class PluginFilters implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            String path = path((HttpServletRequest) request);
            List<Mapping<Filter>> matching = new ArrayList<>();
            for (Mapping<Filter> mapping : filters) {
                if (mapping.glob.matcher(path).matches()) {
                    matching.add(mapping);
                }
            }
            new FilterChain() {
                private int next;

                @Override
                public void doFilter(ServletRequest req, ServletResponse resp) throws IOException, ServletException {
                    if (next == matching.size()) {
                        chain.doFilter(req, resp);
                        return;
                    }
                    Mapping<Filter> mapping = matching.get(next++);
                    FilterChain rest = this;
                    inPlugin(mapping.plugin, () -> mapping.target.doFilter(req, resp, rest));
                }
            }.doFilter(request, response);
        }
    }

    /** Dispatches /plugins/servlet/... to the plugin servlet whose url-pattern matches. */
    private final class PluginServlets extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            String path = request.getPathInfo() == null ? "" : request.getPathInfo();
            for (Mapping<Servlet> mapping : servlets) {
                int rank = rank(mapping);
                String prefix = rank == EXACT ? mapping.pattern : rank < INNER_WILDCARD ? mapping.pattern.substring(0, mapping.pattern.length() - 2) : null;
                boolean matches = prefix == null ? mapping.glob.matcher(path).matches()
                        : path.equals(prefix) || rank < INNER_WILDCARD && path.startsWith(prefix + "/");
                if (matches) {
                    HttpServletRequest wrapped = prefix == null ? request : new HttpServletRequestWrapper(request) {
                        @Override
                        public String getServletPath() {
                            return super.getServletPath() + prefix;
                        }

                        @Override
                        public String getPathInfo() {
                            return path.length() == prefix.length() ? null : path.substring(prefix.length());
                        }
                    };
                    inPlugin(mapping.plugin, () -> mapping.target.service(wrapped, response));
                    return;
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
