package com.zoho.grpc;

import com.zoho.grpc.authorization.audit.GrpcAudit;
import com.zoho.grpc.authorization.audit.GrpcAuditInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A caller's audit, registered in META-INF/services; keeps what it receives. */
public class RecordingAudit implements GrpcAudit {

    static final List<GrpcAuditInfo> RECEIVED = new CopyOnWriteArrayList<>();

    @Override
    public void addApiAudit(GrpcAuditInfo grpcAuditInfo) {
        RECEIVED.add(grpcAuditInfo);
    }
}
