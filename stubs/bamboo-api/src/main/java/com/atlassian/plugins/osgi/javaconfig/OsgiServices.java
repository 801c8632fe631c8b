// Stand-in for Bamboo's API (Atlassian OSGi Java config).
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Dictionary;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.SmartFactoryBean;

import standin.host.HostServices;

public final class OsgiServices {
    private OsgiServices() {
    }

    public static <T> T importOsgiService(Class<T> type) {
        return HostServices.lookup(type);
    }

    @SuppressWarnings("rawtypes")
    public static FactoryBean<ServiceRegistration> exportOsgiService(Object service, ExportOptions exportOptions) {
        return new ExportFactoryBean(service, exportOptions);
    }

    @SuppressWarnings("rawtypes")
    private static final class ExportFactoryBean implements SmartFactoryBean<ServiceRegistration> {
        private final Object service;
        private final ExportOptions exportOptions;
        private ServiceRegistration registration;

        ExportFactoryBean(Object service, ExportOptions exportOptions) {
            this.service = service;
            this.exportOptions = exportOptions;
        }

        @Override
        public synchronized ServiceRegistration getObject() {
            if (registration == null) {
                for (Class<?> type : exportOptions.getInterfaces()) {
                    HostServices.export(type, service);
                }
                registration = new Registration();
            }
            return registration;
        }

        @Override
        public Class<?> getObjectType() {
            return ServiceRegistration.class;
        }

        @Override
        public boolean isEagerInit() {
            return true;
        }
    }

    @SuppressWarnings("rawtypes")
    private static final class Registration implements ServiceRegistration {
        @Override
        public ServiceReference getReference() {
            throw new UnsupportedOperationException("no OSGi framework in this host");
        }

        @Override
        public void setProperties(Dictionary properties) {
            throw new UnsupportedOperationException("no OSGi framework in this host");
        }

        @Override
        public void unregister() {
            throw new UnsupportedOperationException("no OSGi framework in this host");
        }
    }
}
