/*
 * Writes a grpc-security.xml and a grpc.properties into a temporary conf directory, then starts a
 * fresh server for each test with service validation reading that directory. The XML names only
 * TrustKeyManager's generate method, with a loopback regex for clientIp, a lowercase regex for
 * method and a limit of 3 calls; the properties file gives the audit texts. The tests check regex
 * refusals, blocking past the limit, that unnamed methods pass, and that validated calls reach
 * RecordingAudit even though the provider's audit list is empty.
 */
package com.zoho.grpc;

import static com.zoho.grpc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.grpc.authentication.Key;
import com.zoho.grpc.authentication.TrustKeyManagerGrpc;
import com.zoho.grpc.authentication.TrustMetaInfo;
import com.zoho.grpc.authentication.TrustedKeyProvider;
import com.zoho.grpc.authorization.SecurityPropsCodes;
import com.zoho.grpc.authorization.audit.GrpcAudit;
import com.zoho.grpc.authorization.audit.GrpcAuditInfo;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceValidationTest {

    private static final String GENERATE = TrustKeyManagerGrpc.SERVICE_NAME + "/generate";
    /**
     * Reuses generate's request and response marshallers under another service name, so the same
     * messages can be sent to a method that the XML does not name.
     */
    private static final MethodDescriptor<TrustMetaInfo, Key> UNNAMED =
            TrustKeyManagerGrpc.getGenerateMethod().toBuilder().setFullMethodName("test.Unnamed/generate").build();
    /** A method that grpc.properties has no texts for. */
    private static final MethodDescriptor<TrustMetaInfo, Key> UNLISTED =
            UNNAMED.toBuilder().setFullMethodName("test.Unnamed/unlisted").build();

    @TempDir
    static Path conf;

    private Server server;
    private ChannelManager channels;
    private io.grpc.Channel channel;

    @BeforeAll
    static void writeConf() throws Exception {
        Path grpc = Files.createDirectories(conf.resolve("grpc"));
        // The schema is copied from the project's conf directory, so the tests need the project
        // root as their working directory.
        Files.copy(Paths.get("conf/grpc/grpc-security.xsd"), grpc.resolve("grpc-security.xsd"));
        // clientIp refers to the loopback regex defined above, and with limit 3 a fourth call
        // within the window is blocked.
        Files.writeString(grpc.resolve("grpc-security.xml"), String.join("\n",
                "<grpc-security>",
                "  <regexes><regex name=\"loopback\" value=\"127\\.0\\.0\\.1\"/></regexes>",
                "  <services>",
                "    <service name=\"" + GENERATE + "\" limit=\"3\" window-size=\"60\">",
                "      <param name=\"clientIp\" regex=\"loopback\"/>",
                "      <param name=\"method\" regex=\"[a-z]+\"/>",
                "    </service>",
                "  </services>",
                "</grpc-security>"));
        // The keys start with the bare method name: module, operation text, parameter names, and a
        // detail template whose {0} and {1} are filled with those parameters in order.
        Files.writeString(grpc.resolve("grpc.properties"), String.join("\n",
                "generate.module=Keys",
                "generate=Issue a key",
                "generate.params=clientIp, method",
                "generate.detail=Key for {0} to call {1}"));
    }

    @BeforeEach
    void start() throws Exception {
        ServerCalls.UnaryMethod<TrustMetaInfo, Key> answer = (request, response) -> {
            response.onNext(Key.newBuilder().setValue("unnamed").build());
            response.onCompleted();
        };
        // A service with no generated base class, built by hand from the two descriptors with one
        // handler that always answers "unnamed".
        BindableService unnamed = () -> ServerServiceDefinition.builder("test.Unnamed")
                .addMethod(UNNAMED, ServerCalls.asyncUnaryCall(answer))
                .addMethod(UNLISTED, ServerCalls.asyncUnaryCall(answer)).build();
        BindableServiceProvider provider = new BindableServiceProvider() {
            @Override
            public List<BindableService> getServices() {
                return List.of(new TrustedKeyProvider(), unnamed);
            }

            @Override
            public List<GrpcAudit> getProviders() {
                return List.of();
            }
        };
        int port = freePort();
        server = ServerBuilder.newSimpleServerBuilder(port).setBindableServiceProvider(provider)
                .enableServiceValidation(conf.toString()).build();
        server.start();
        channels = ChannelManagerBuilder.newSimpleChannelManagerBuilder().build();
        channel = channels.getChannel(HOST, port);
    }

    @AfterEach
    void stop() throws Exception {
        channels.close();
        server.stop();
    }

    @Test
    void callsAreCheckedAgainstTheirParameterRegexes() {
        assertFalse(generate(channel).getValue().isEmpty());

        StatusRuntimeException denied = assertThrows(StatusRuntimeException.class,
                () -> generate(channel, request("not-an-ip", "generate")));
        assertEquals(Status.Code.PERMISSION_DENIED, denied.getStatus().getCode());
        // The description is the REGEX_NOT_MATCH_ERROR text filled with the parameter name, its
        // value and the full method name, in that order.
        assertEquals(String.format(SecurityPropsCodes.REGEX_NOT_MATCH_ERROR.getText(), "clientIp", "not-an-ip", GENERATE),
                denied.getStatus().getDescription());
    }

    @Test
    void callsPastTheLimitAreBlocked() {
        // The first 3 calls use up the limit of 3; the fourth gets the BLOCK_REQUEST text filled
        // with the full method name.
        for (int i = 0; i < 3; i++) {
            generate(channel);
        }
        StatusRuntimeException denied = assertThrows(StatusRuntimeException.class, () -> generate(channel));
        assertEquals(Status.Code.PERMISSION_DENIED, denied.getStatus().getCode());
        assertEquals(String.format(SecurityPropsCodes.BLOCK_REQUEST.getText(), GENERATE), denied.getStatus().getDescription());
    }

    @Test
    void methodThatTheFileDoesNotNamePasses() {
        // The same bad client IP passes here, because test.Unnamed/generate has no service entry
        // in the XML.
        Key key = ClientCalls.blockingUnaryCall(channel, UNNAMED, CallOptions.DEFAULT.withDeadlineAfter(10, TimeUnit.SECONDS),
                request("not-an-ip", "generate"));
        assertEquals("unnamed", key.getValue());
    }

    @Test
    void validatedCallsAreAudited() {
        // RECEIVED is static and shared by the tests, so it is cleared before the one call whose
        // record is checked.
        RecordingAudit.RECEIVED.clear();
        generate(channel);

        assertEquals(1, RecordingAudit.RECEIVED.size());
        GrpcAuditInfo info = RecordingAudit.RECEIVED.get(0);
        assertTrue(info.getUserIp().startsWith("/127.0.0.1:"), info.getUserIp());
        assertEquals(TrustKeyManagerGrpc.SERVICE_NAME, info.getServiceName());
        assertEquals("generate", info.getMethodName());
        assertEquals("Keys", info.getModule());
        assertEquals("Issue a key", info.getOperation());
        // {0} and {1} take clientIp and method from the request, in the order that generate.params
        // lists them.
        assertEquals("Key for 127.0.0.1 to call generate", info.getDescription());
    }

    @Test
    void callsToAMethodWithoutAuditTextsAreAudited() {
        RecordingAudit.RECEIVED.clear();
        // test.Unnamed/unlisted has neither an XML entry nor texts in grpc.properties, yet its
        // call is still audited under its bare method name.
        ClientCalls.blockingUnaryCall(channel, UNLISTED, CallOptions.DEFAULT.withDeadlineAfter(10, TimeUnit.SECONDS),
                request("127.0.0.1", "generate"));

        assertEquals(1, RecordingAudit.RECEIVED.size());
        assertEquals("unlisted", RecordingAudit.RECEIVED.get(0).getMethodName());
    }
}
