/*
 * Tests AbstractAIService behaviour through OpenAIService over real sockets: async success and
 * failure, requests sent through an HTTP proxy, timeout against refused connection, and bodies
 * that cannot be parsed. A ProviderStandIn shared by the class serves the tests that need answers;
 * the others start their own HttpServer or a bare ServerSocket and stop it in finally or
 * try-with-resources, so each test leaves no listener of its own behind.
 */
package org.welnolor.ai.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.welnolor.ai.AI;
import org.welnolor.ai.core.AIException;
import org.welnolor.ai.core.AIRequest;
import org.welnolor.ai.core.AIResponse;
import org.welnolor.ai.core.AIService;
import org.welnolor.ai.core.AIStreamException;
import org.welnolor.ai.core.NetworkingProxy;
import org.welnolor.ai.providers.openai.OpenAIConfig;
import org.welnolor.ai.stubs.ProviderStandIn;

class AbstractAIServiceTest {
    private static final AIRequest HELLO = new AIRequest("Hello");
    private static ProviderStandIn standIn;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the OS pick a free port, which each config reads back through getPort.
        standIn = ProviderStandIn.start(0, "test-key");
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * Short timeouts keep the silent-server test short; TLS is off because every server here
     * speaks plain HTTP.
     */
    private static OpenAIConfig config(String key, String host, int port) {
        return new OpenAIConfig(key).withHost(host).withPort(port).withTls(false)
                .withTimeouts(Duration.ofSeconds(2), Duration.ofMillis(500));
    }

    /** A server that answers every request with 200 and the given body. */
    private static HttpServer serve(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is known ahead, so the response goes out with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static AIException failure(AIService service) {
        return assertThrows(AIException.class, () -> service.processRequest(HELLO));
    }

    @Test
    void asyncAnswersAndFailsWithTypedCause() {
        CompletableFuture<AIResponse> ok = AI.openai(config("test-key", "localhost", standIn.getPort())).processAsync(HELLO);
        // The answer names the config defaults gpt-4o-mini and 0.7, the same text the blocking
        // call gets in OpenAIServiceTest.
        assertEquals("gpt-4o-mini at 0.7 heard 1 turns (user): Hello", ok.join().getResponse());

        CompletableFuture<AIResponse> failed = AI.openai(config("wrong-key", "localhost", standIn.getPort())).processAsync(HELLO);
        // join wraps the failure in CompletionException; the typed AIException is its cause.
        CompletionException e = assertThrows(CompletionException.class, failed::join);
        assertEquals(AIException.ErrorType.AUTH, assertInstanceOf(AIException.class, e.getCause()).getType());
    }

    @Test
    void proxyCarriesRequestsToAnUnresolvableHost() throws Exception {
        // The .invalid name never resolves, so the answer can only come through the proxy, which
        // gets a proxy-form request line and answers it by path.
        AIService service = AI.openai(config("test-key", "llm.invalid", 80)
                .withProxy(new NetworkingProxy("localhost", standIn.getPort())));
        assertEquals("gpt-4o-mini at 0.7 heard 1 turns (user): Hello", service.processRequest(HELLO).getResponse());

        // The proxy's credentials answer only the proxy, never the target's own challenge.
        List<String> authorizations = new CopyOnWriteArrayList<>();
        HttpServer target = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        target.createContext("/", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // A 401 with WWW-Authenticate is the target's own challenge; a proxy would ask with
            // 407 and Proxy-Authenticate.
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"llm\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        target.start();
        try {
            AIService challenged = AI.openai(config("test-key", "llm.invalid", 80)
                    .withProxy(new NetworkingProxy("localhost", target.getAddress().getPort(), "proxy-user", "proxy-pass")));
            failure(challenged);
            // One recorded request means the client made no second attempt with the proxy's Basic
            // credentials after the 401.
            assertEquals(1, authorizations.size());
        } finally {
            target.stop(0);
        }
    }

    @Test
    void silentServerIsTimeoutAndClosedPortIsNetwork() throws IOException {
        // The socket listens but never accepts or answers, so the connection opens and the wait
        // for a reply runs into the timeout; with no HTTP reply the status code is 0.
        try (ServerSocket silent = new ServerSocket(0)) {
            AIException timeout = failure(AI.openai(config("test-key", "localhost", silent.getLocalPort())));
            assertEquals(AIException.ErrorType.TIMEOUT, timeout.getType());
            assertEquals(0, timeout.getStatusCode());
        }
        int closedPort;
        // Closing the socket frees the port, so the later connect is refused and maps to NETWORK,
        // also with status 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AIException refused = failure(AI.openai(config("test-key", "localhost", closedPort)));
        assertEquals(AIException.ErrorType.NETWORK, refused.getType());
        assertEquals(0, refused.getStatusCode());
    }

    @Test
    void nonJsonBodyIsParseAndBrokenStreamThrowsFromConsumerAndClose() throws Exception {
        // The body is SSE text with one good event and one broken one; as a blocking reply it is
        // not JSON, so processRequest fails with PARSE and keeps status 200.
        HttpServer server = serve("data: {\"choices\":[{\"delta\":{\"content\":\"one\"}}]}\n\ndata: {broken\n\n");
        try {
            AIService service = AI.openai(config("test-key", "localhost", server.getAddress().getPort()));
            AIException parse = failure(service);
            assertEquals(AIException.ErrorType.PARSE, parse.getType());
            assertEquals(200, parse.getStatusCode());

            Stream<AIResponse> stream = service.processStream(new AIRequest.Builder().query("Hello").stream(true).build());
            // The iterator pulls events lazily, so the first chunk arrives before the broken event
            // is parsed; the PARSE failure then comes out of next wrapped in the unchecked
            // AIStreamException, and close throws an AIStreamException as well.
            Iterator<AIResponse> chunks = stream.iterator();
            assertEquals("one", chunks.next().getResponse());
            AIStreamException midStream = assertThrows(AIStreamException.class, chunks::next);
            assertEquals(AIException.ErrorType.PARSE, midStream.getAIException().getType());
            assertThrows(AIStreamException.class, stream::close);
        } finally {
            server.stop(0);
        }
    }
}
