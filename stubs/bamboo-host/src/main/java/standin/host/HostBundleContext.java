/*
 * Stand-in for the OSGi BundleContext Bamboo gives a plugin: enough for an org.osgi ServiceTracker to find the services
 * the plugins exported (OsgiServices.exportOsgiService), looked up by interface name.
 */
package standin.host;

import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Function;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

class HostBundleContext {

    private HostBundleContext() {
    }

    static BundleContext create(Function<String, List<Object>> exported) {
        return (BundleContext) Proxy.newProxyInstance(HostBundleContext.class.getClassLoader(), new Class<?>[] {BundleContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "createFilter":
                            return FrameworkUtil.createFilter((String) args[0]);
                        case "getServiceReferences":
                        case "getAllServiceReferences":
                            List<Object> services = exported.apply((String) args[0]);
                            ServiceReference<?>[] references = new ServiceReference<?>[services.size()];
                            for (int i = 0; i < references.length; i++) {
                                references[i] = new Reference((String) args[0], i, services.get(i));
                            }
                            return references.length == 0 ? null : references;
                        case "getService":
                            return ((Reference) args[0]).service;
                        case "ungetService":
                            return true;
                        case "addServiceListener":
                        case "removeServiceListener":
                            return null;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "BundleContext of the Bamboo stand-in";
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static final class Reference implements ServiceReference<Object> {
        private final Object service;
        private final Hashtable<String, Object> properties = new Hashtable<>();

        Reference(String type, long id, Object service) {
            this.service = service;
            properties.put(Constants.OBJECTCLASS, new String[] {type});
            properties.put(Constants.SERVICE_ID, id);
            properties.put(Constants.SERVICE_RANKING, 0);
        }

        @Override
        public Object getProperty(String key) {
            return properties.get(key);
        }

        @Override
        public String[] getPropertyKeys() {
            return properties.keySet().toArray(new String[0]);
        }

        @Override
        public Bundle getBundle() {
            return null;
        }

        @Override
        public Bundle[] getUsingBundles() {
            return null;
        }

        @Override
        public boolean isAssignableTo(Bundle bundle, String className) {
            return true;
        }

        @Override
        public int compareTo(Object other) {
            return Long.compare((Long) ((Reference) other).properties.get(Constants.SERVICE_ID), (Long) properties.get(Constants.SERVICE_ID));
        }

        @Override
        public Dictionary<String, Object> getProperties() {
            return new Hashtable<>(properties);
        }

        @Override
        public <A> A adapt(Class<A> type) {
            return null;
        }
    }
}
