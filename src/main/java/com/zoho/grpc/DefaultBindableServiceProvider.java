package com.zoho.grpc;

import com.zoho.grpc.authorization.audit.GrpcAudit;

import io.grpc.BindableService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DefaultBindableServiceProvider is an implementation of BindableServiceProvider for loading gRPC server services.
 * It loads the gRPC services registered through {@link ServiceLoader}.
 * It also collects the list of gRPC audit providers that provide auditing capabilities for gRPC services.
 */
class DefaultBindableServiceProvider implements BindableServiceProvider {

    private static final Logger LOGGER = Logger.getLogger(DefaultBindableServiceProvider.class.getName());

    /**
     * Each call creates a new ServiceLoader, so every call instantiates fresh service objects.
     */
    @Override
    public List<BindableService> getServices() {
        List<BindableService> services = new ArrayList<>();
        ServiceLoader<BindableService> serviceLoader = ServiceLoader.load(BindableService.class);
        Iterator<BindableService> iterator = serviceLoader.iterator();
        while (iterator.hasNext()) {
            try {
                services.add(iterator.next());
            } catch (ServiceConfigurationError sce) {
                LOGGER.log(Level.WARNING, "Failed to load a Bindable Service.", sce);
            }
        }
        return services;
    }

    /**
     * Same loading rules as getServices, applied to GrpcAudit implementations.
     */
    @Override
    public List<GrpcAudit> getProviders() {
        List<GrpcAudit> providers = new ArrayList<>();
        ServiceLoader<GrpcAudit> serviceLoader = ServiceLoader.load(GrpcAudit.class);
        Iterator<GrpcAudit> iterator = serviceLoader.iterator();
        while (iterator.hasNext()) {
            try {
                providers.add(iterator.next());
            } catch (ServiceConfigurationError sce) {
                LOGGER.log(Level.WARNING, "Failed to load a gRPC auditing providers.", sce);
            }
        }
        return providers;
    }
}
