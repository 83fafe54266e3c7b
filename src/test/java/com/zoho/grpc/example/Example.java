package com.zoho.grpc.example;

import com.zoho.grpc.ChannelManager;
import com.zoho.grpc.ChannelManagerBuilder;
import com.zoho.grpc.Server;
import com.zoho.grpc.ServerBuilder;
import com.zoho.grpc.authentication.TrustKeyManagerGrpc;
import com.zoho.grpc.authentication.TrustedKeyGenerator;

import io.grpc.ManagedChannel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The README's example: a server with one-time trusted keys, an access log and service validation,
 * and a client that asks for a key for each client IP given on the command line.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // A small conf folder: the shipped schema beside a file that limits TrustKeyManager/generate
        // to 3 calls a minute and lets it issue keys for loopback addresses only.
        Path grpc = Files.createDirectories(Files.createTempDirectory("example-conf").resolve("grpc"));
        Files.copy(Paths.get("conf/grpc/grpc-security.xsd"), grpc.resolve("grpc-security.xsd"));
        Files.writeString(grpc.resolve("grpc-security.xml"), String.join("\n",
                "<grpc-security>",
                "  <regexes><regex name=\"loopback\" value=\"127(\\.\\d{1,3}){3}\"/></regexes>",
                "  <services>",
                "    <service name=\"" + TrustKeyManagerGrpc.SERVICE_NAME + "/generate\" limit=\"3\" window-size=\"1\">",
                "      <param name=\"clientIp\" regex=\"loopback\"/>",
                "    </service>",
                "  </services>",
                "</grpc-security>"));

        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Server server = ServerBuilder.newSimpleServerBuilder(port)
                .enableTrustKeyAuth()
                .enableGrpcAccessLog()
                .enableServiceValidation(grpc.getParent().toString())
                .build();
        server.start();
        ChannelManager channels = ChannelManagerBuilder.newSimpleChannelManagerBuilder().build();
        try {
            ManagedChannel channel = (ManagedChannel) channels.getChannel("localhost", port);
            for (String clientIp : args) {
                TrustedKeyGenerator generator = new TrustedKeyGenerator(channel, clientIp, "generate", TrustKeyManagerGrpc.SERVICE_NAME);
                System.out.println(clientIp + " -> " + generator.generate().orElse("(refused)"));
            }
        } finally {
            channels.close();
            server.stop();
        }
    }
}
