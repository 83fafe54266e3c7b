package com.zoho.grpc.authorization.audit;

/**
 * Receives an audit record for each call that passed service validation. Callers of the library
 * implement it and register the implementation through ServiceLoader.
 */
public interface GrpcAudit {

    void addApiAudit(GrpcAuditInfo grpcAuditInfo);
}
