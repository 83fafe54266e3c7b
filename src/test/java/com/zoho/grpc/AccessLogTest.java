/*
 * Checks that a server with the access log enabled writes one message per call that ends in the
 * call's status, by capturing the AccessLog logger's messages in a queue. It also shows that
 * setting grpc.auth.enable after the server has started changes the outcome of later calls.
 */
package com.zoho.grpc;

import static com.zoho.grpc.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.grpc.authentication.TrustKeyManagerGrpc;
import com.zoho.grpc.log.AccessLog;

import io.grpc.StatusRuntimeException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class AccessLogTest {

    @Test
    void eachCallGivesALineWithItsStatus() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(AccessLog.class.getName());
        logger.addHandler(handler);
        int port = freePort();
        Server server = ServerBuilder.newSimpleServerBuilder(port).enableGrpcAccessLog().build();
        server.start();
        ChannelManager channels = ChannelManagerBuilder.newSimpleChannelManagerBuilder().build();
        try {
            generate(channels.getChannel(HOST, port));
            String line = lines.poll(10, TimeUnit.SECONDS);
            assertNotNull(line);
            // Dots in the service name are escaped so they match only literal dots; the expected
            // shape is "..., generate, <service>, <n>ms, 1, OK".
            assertTrue(line.matches(".*, generate, " + TrustKeyManagerGrpc.SERVICE_NAME.replace(".", "\\.") + ", \\d+ms, 1, OK"), line);

            System.setProperty("grpc.auth.enable", "true");
            assertThrows(StatusRuntimeException.class, () -> generate(channels.getChannel(HOST, port)));
            line = lines.poll(10, TimeUnit.SECONDS);
            assertNotNull(line);
            assertTrue(line.endsWith(", PERMISSION_DENIED"), line);
        } finally {
            // Both the system property and the logger handler are JVM-wide, so they are undone
            // even when an assertion fails, and later tests do not inherit them.
            System.clearProperty("grpc.auth.enable");
            logger.removeHandler(handler);
            channels.close();
            server.stop();
        }
    }
}
