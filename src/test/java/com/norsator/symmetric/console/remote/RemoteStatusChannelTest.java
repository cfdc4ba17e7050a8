/*
 * Starts an embedded Tomcat on a free port with the websocket container and the ServerEndpoint on
 * /control. It then starts an engine whose sync and registration URLs point at that port, so the
 * engine's remote status service dials its own node. The static fields are set once in start() and
 * shared by every test, so the tests also share the websocket session the service keeps per node
 * id. send() turns the service's handler callbacks into a CompletableFuture, which each test waits
 * on for at most 20 seconds.
 */
package com.norsator.symmetric.console.remote;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;

import jakarta.servlet.http.HttpServlet;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

/**
 * The remote status channel over a real websocket: the engine's remote status service dials the
 * /control endpoint of a node (here its own), which authenticates it and runs the command sent.
 */
class RemoteStatusChannelTest {

    /**
     * Shared by all tests; created in start() and torn down in stop().
     */
    static Tomcat tomcat;

    static ClientSymmetricEngine engine;

    static IRemoteStatusService service;

    @BeforeAll
    static void start() throws Exception {
        File base = Files.createTempDirectory("remote-status").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        // Port 0 asks for any free port; the real port is read back once Tomcat has started.
        tomcat.setPort(0);
        Context context = tomcat.addContext("", base.getAbsolutePath());
        // WsSci sets up the websocket ServerContainer as a servlet context attribute when the
        // context starts; without it, the lookup after start() finds nothing.
        context.addServletContainerInitializer(new WsSci(), null);
        // An empty servlet mapped on "/" gives the root context a servlet.
        Tomcat.addServlet(context, "default", new HttpServlet() {
            private static final long serialVersionUID = 1L;
        });
        context.addServletMappingDecoded("/", "default");
        // Calling getConnector() creates the default connector, which Tomcat needs before start()
        // to listen on the port.
        tomcat.getConnector();
        tomcat.start();
        ServerContainer container = (ServerContainer) context.getServletContext().getAttribute(ServerContainer.class.getName());
        // The endpoint is registered by hand after start, on the path the engine dials.
        container.addEndpoint(ServerEndpointConfig.Builder.create(ServerEndpoint.class, "/control").build());
        int port = tomcat.getConnector().getLocalPort();

        Properties properties = new Properties();
        properties.setProperty("engine.name", "remote-status");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:remote-status;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        // a node id no other test's engine has: the control endpoint picks the engine of the JVM by node id
        properties.setProperty("external.id", "901");
        properties.setProperty("sync.url", "http://localhost:" + port + "/sync/remote-status");
        properties.setProperty("registration.url", "http://localhost:" + port + "/sync/remote-status");
        // Background jobs are switched off, so only the commands these tests send do work on the
        // engine.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, true);
        engine.start();
        // Saves a link from group corp to itself with action P, after the engine has started and
        // before any test sends.
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "corp", NodeGroupLinkAction.P));
        service = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
        // Setup fails early if the engine's extension service has no remote status service.
        assertNotNull(service, "the remote status service is registered with the engine");
    }

    @AfterAll
    static void stop() throws Exception {
        // The engine is destroyed first, while Tomcat still serves its endpoint.
        engine.destroy();
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Each call registers its own handler, so the future completes with the first message or error
     * that the service hands to this handler.
     */
    static CompletableFuture<String> send(String command) {
        CompletableFuture<String> reply = new CompletableFuture<String>();
        service.sendMessage(engine.getNodeId(), command, new IMessageHandler() {
            @Override
            public void onMessage(String message) {
                reply.complete(message);
            }

            @Override
            public void onError(Exception ex) {
                reply.completeExceptionally(ex);
            }
        });
        return reply;
    }

    @Test
    void commandIsAnsweredOverTheControlEndpoint() throws Exception {
        String reply = send("help").get(20, TimeUnit.SECONDS);
        assertTrue(reply.contains("batchstatus"), reply);
        // After a reply, the service keeps the open session under the node id.
        assertTrue(service.getSessions().containsKey(engine.getNodeId()));
    }

    @Test
    void requestsSentAtOnceOnOneSocketAreAllAnswered() throws Exception {
        // The first send opens the session, so the bursts below all go over one socket.
        send("help").get(20, TimeUnit.SECONDS);
        for (int round = 0; round < 10; round++) {
            List<CompletableFuture<String>> replies = new ArrayList<CompletableFuture<String>>();
            // Five requests are sent before any reply is awaited; over ten rounds that makes 50,
            // and each must reach its own handler.
            for (int i = 0; i < 5; i++) {
                replies.add(send("help"));
            }
            for (CompletableFuture<String> reply : replies) {
                assertTrue(reply.get(20, TimeUnit.SECONDS).contains("batchstatus"));
            }
        }
    }

    @Test
    void failingCommandIsAnsweredAsAnError() throws Exception {
        // The argument is not a number, so the command fails on the node and the reply comes
        // through onError.
        CompletableFuture<String> reply = send("batchstop notanumber");
        Exception ex = assertThrows(ExecutionException.class,
                () -> reply.get(20, TimeUnit.SECONDS));
        assertTrue(ex.getCause().getMessage().contains("NumberFormatException"), ex.getCause().getMessage());
    }

    @Test
    void wrongSecurityTokenClosesTheSession() throws Exception {
        String url = service.getWebSocketUrl(engine.getNodeId());
        // Keeps the URL up to and including "securityToken=" and replaces the rest with "wrong",
        // so any text after the token is dropped too.
        String wrong = url.substring(0, url.indexOf("securityToken=") + "securityToken=".length()) + "wrong";
        // A separate client endpoint, so the service's own session stays untouched.
        ClientEndpoint client = new ClientEndpoint(engine, service, engine.getNodeId());
        assertNotNull(client.connect(wrong));
        // Polls every 50 ms for up to 10,000 ms for the session to close.
        long until = System.currentTimeMillis() + 10000;
        // the server's close can reach the client before connect() keeps the session: the endpoint's own check
        while (client.isSessionOpen() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertFalse(client.isSessionOpen(), "the server closed the session");
        // The bad token can count as a failed login for the node, so the count is reset for the
        // tests that run after this one.
        engine.getNodeService().resetNodeFailedLogins(engine.getNodeId());
    }
}
