/*
 * Mutable holder for one audit record; each setter stores its value as given, each getter returns
 * it, and every field stays null until it is set.
 */
package com.zoho.grpc.authorization.audit;

/**
 * Audit record of one validated call: the caller's address, the called service and method, and
 * the module, operation and description read from grpc/grpc.properties.
 */
public class GrpcAuditInfo {

    private String userIp;
    private String serviceName;
    private String methodName;
    private String module;
    private String operation;
    private String description;

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
