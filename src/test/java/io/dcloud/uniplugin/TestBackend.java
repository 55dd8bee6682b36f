package io.dcloud.uniplugin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import backend.BackendStub;

/**
 * One server on 127.0.0.1 for the whole run, which AstroProductConfig.API_BASE_URL points at: it
 * answers through the backend stand-in, unless a test has given its own body or status.
 */
final class TestBackend {
    static volatile String body;
    static volatile int status;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                if (body == null && status == 0) {
                    new BackendStub().handle(exchange);
                    return;
                }
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status == 0 ? 200 : status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            System.setProperty("astro.api.base", "http://127.0.0.1:" + server.getAddress().getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestBackend() {
    }

    /** Serves through the stand-in again. */
    static void serveStub() {
        body = null;
        status = 0;
    }
}
