/*
 * Loads the audit providers once, when the class initializes, through ServiceLoader. Each audit
 * record is passed to every provider in load order, and an exception from one provider stops the
 * rest.
 */
package com.zoho.grpc;

import com.zoho.grpc.authorization.audit.GrpcAudit;
import com.zoho.grpc.authorization.audit.GrpcAuditInfo;

import java.util.List;

public class GrpcAuditImpl {

    private static final List<GrpcAudit> GRPC_AUDIT_LISTENERS;
    private static BindableServiceProvider bindableServiceProvider = new DefaultBindableServiceProvider();

    static {
        GRPC_AUDIT_LISTENERS = bindableServiceProvider.getProviders();
    }

    public void addApiAudit(GrpcAuditInfo grpcAuditInfo) {
        for (GrpcAudit audit : GRPC_AUDIT_LISTENERS) {
            audit.addApiAudit(grpcAuditInfo);
        }
    }
}
