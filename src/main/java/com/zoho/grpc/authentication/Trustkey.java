package com.zoho.grpc.authentication;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

public final class Trustkey {
    // Variables holds definition of fields/types
    static final Descriptors.Descriptor internal_static_com_zoho_grpc_authentication_TrustMetaInfo_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_grpc_authentication_TrustMetaInfo_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_com_zoho_grpc_authentication_Key_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_com_zoho_grpc_authentication_Key_fieldAccessorTable;

    static {
        String[] descriptorData = {
                "\n" + "\u000e" + "trustkey.proto" + "\u0012" + "\u001c" + "com.zoho.grpc.authentication\"B"
                        + "\n"
                        + "\r"
                        + "TrustMetaInfo"
                        + "\u0012"
                        + "\u000f"
                        + "\n"
                        + "\u0007"
                        + "service"
                        + "\u0018"
                        + "\u0001"
                        + " "
                        + "\u0001"
                        + "("
                        + "\t"
                        + "\u0012"
                        + "\u000e"
                        + "\n"
                        + "\u0006"
                        + "method"
                        + "\u0018"
                        + "\u0002"
                        + " "
                        + "\u0001"
                        + "("
                        + "\t"
                        + "\u0012"
                        + "\u0010"
                        + "\n"
                        + "\b"
                        + "clientIp"
                        + "\u0018"
                        + "\u0003"
                        + " "
                        + "\u0001"
                        + "("
                        + "\t"
                        + "\""
                        + "\u0014"
                        + "\n"
                        + "\u0003"
                        + "Key"
                        + "\u0012"
                        + "\r"
                        + "\n"
                        + "\u0005"
                        + "value"
                        + "\u0018"
                        + "\u0001"
                        + " "
                        + "\u0001"
                        + "("
                        + "\t"
                        + "2"
                        + "m"
                        + "\n"
                        + "\u000f"
                        + "TrustKeyManager"
                        + "\u0012"
                        + "Z"
                        + "\n"
                        + "\b"
                        + "generate"
                        + "\u0012"
                        + "+"
                        + ".com.zoho.grpc.authentication.TrustMetaInfo"
                        + "\u001a"
                        + "!"
                        + ".com.zoho.grpc.authentication.Key"
                        + "B"
                        + "\u0002"
                        + "P"
                        + "\u0001"
                        + "b"
                        + "\u0006" + "proto" + "3"
        };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] {});
        internal_static_com_zoho_grpc_authentication_TrustMetaInfo_descriptor =
                getDescriptor().getMessageTypes().get(0);
        internal_static_com_zoho_grpc_authentication_TrustMetaInfo_fieldAccessorTable =
                new GeneratedMessageV3.FieldAccessorTable(
                        internal_static_com_zoho_grpc_authentication_TrustMetaInfo_descriptor,
                        new String[] {"Service", "Method", "ClientIp"});
        internal_static_com_zoho_grpc_authentication_Key_descriptor =
                getDescriptor().getMessageTypes().get(1);
        internal_static_com_zoho_grpc_authentication_Key_fieldAccessorTable =
                new GeneratedMessageV3.FieldAccessorTable(
                        internal_static_com_zoho_grpc_authentication_Key_descriptor,
                        new String[] {"Value"});
    }

    private static Descriptors.FileDescriptor descriptor;

    private Trustkey() {}

    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
