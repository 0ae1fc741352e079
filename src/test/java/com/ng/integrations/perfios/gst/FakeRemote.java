/*
 * A test queues replies with reply() before it calls the service, then inspects requests, often
 * through only(), once the call is done. handle() runs on the JDK server's threads, which is why
 * both collections are concurrent. reset() clears both the recorded requests and the queued
 * replies, so that leftovers do not carry over into the next test.
 */
package com.ng.integrations.perfios.gst;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on a local port in place of Perfios and the LOS: it records every request and
 * answers the queued replies in order, then 200 with "{}".
 */
class FakeRemote {

    record Request(String method, String path, String query, Headers headers, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private record Reply(int status, String contentType, byte[] body) {
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Queue<Reply> replies = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    FakeRemote() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url() {
        // Reads back the port that was actually bound, since the constructor asked for any free
        // one.
        return "http://localhost:" + server.getAddress().getPort();
    }

    void reply(int status, String contentType, byte[] body) {
        replies.add(new Reply(status, contentType, body));
    }

    void reply(int status, String json) {
        reply(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fails unless exactly one request arrived, which catches both a missing call and an extra one
     * such as a retry.
     */
    Request only() {
        if (requests.size() != 1) {
            throw new AssertionError("expected one request, got " + requests.size());
        }
        return requests.get(0);
    }

    void reset() {
        requests.clear();
        replies.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        // The raw path and query keep their percent-encoding, so assertions see exactly what was
        // sent; the body is read in full before any reply goes out.
        requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders(), ex.getRequestBody().readAllBytes()));
        // Replies are used first in, first out, and poll returns null once the queue is empty.
        Reply reply = replies.poll();
        if (reply == null) {
            reply = new Reply(200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        // The length is declared before the body; a body of 0 bytes would be sent chunked, because
        // HttpExchange treats 0 as an unknown length.
        ex.sendResponseHeaders(reply.status(), reply.body().length);
        ex.getResponseBody().write(reply.body());
        // Closing ends the exchange, so the client sees a complete response.
        ex.close();
    }
}
