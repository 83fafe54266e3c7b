package com.zoho.grpc;

import com.zoho.grpc.authorization.audit.GrpcAudit;

import io.grpc.BindableService;

import java.util.List;

/**
 * BindableServiceProvider an interface is implemented to provide services for Grpc Server Builder. The user can implement and provide it as the ServiceProvider.
 */
public interface BindableServiceProvider {

    /**
     * Services returned here are the ones registered on the gRPC server. The default
     * implementation reloads them through ServiceLoader on every call.
     */
    List<BindableService> getServices();
    //To get the gRPC Providers to set the audit details.
    List<GrpcAudit> getProviders();
}
