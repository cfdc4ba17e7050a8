// Stand-in for the host server's start: a Spring Boot application that starts the engines of the engines folder
// under the home folder (AppUtils.getSymHome(): the working folder, stubs/home under `mvn spring-boot:run`), puts
// their holder where ServletUtils finds it, runs as the standalone server in multi-server mode, serves each engine's
// compare URI handler under its sync URL (/sync/<engine>/compare) and the /control websocket endpoint, and serves
// the console (Vaadin) on http.port.
package org.norsator.symmetric;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.INodeService.AuthenticationStatus;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.AbstractUriHandler;
import org.norsator.symmetric.web.IInterceptor;
import org.norsator.symmetric.web.ServletUtils;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.context.annotation.Bean;

import com.vaadin.flow.spring.annotation.EnableVaadin;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

// The console's MongoDB code makes its own clients: Spring Boot's default client (localhost:27017) is left out.
@SpringBootApplication(exclude = MongoAutoConfiguration.class, scanBasePackages = { "org.norsator.symmetric",
        "com.norsator.symmetric.console.ui", "com.norsator.symmetric.notification" })
@EnableVaadin({ "com.norsator.symmetric.console.ui" })
public class SymmetricWebServer {

    private static final Logger log = LoggerFactory.getLogger(SymmetricWebServer.class);

    static final String COMPARE_HANDLER = "com.norsator.symmetric.compare.CompareUriHandler";

    static final String CONTROL_ENDPOINT = "com.norsator.symmetric.console.remote.ServerEndpoint";

    public static void main(String[] args) {
        Properties server = new Properties();
        File serverFile = new File(PropertiesUtil.getHomeDir(), "conf/symmetric-server.properties");
        if (serverFile.exists()) {
            try (Reader reader = new FileReader(serverFile)) {
                server.load(reader);
            } catch (IOException e) {
                log.warn("Could not read {}", serverFile);
            }
        }
        SpringApplication application = new SpringApplication(SymmetricWebServer.class);
        Properties defaults = new Properties();
        defaults.setProperty("server.port", server.getProperty("http.port", "8080"));
        // A node's PUT comes with the form content type and must keep its body for the URI handler.
        defaults.setProperty("spring.mvc.formcontent.filter.enabled", "false");
        application.setDefaultProperties(defaults);
        LogSummaryAppenderUtils.initialize();
        application.run(args);
    }

    @Bean
    public SymmetricEngineHolder symmetricEngineHolder() {
        return new SymmetricEngineHolder();
    }

    @Bean
    public ServletContextInitializer symmetricEngineInitializer(SymmetricEngineHolder holder) {
        return servletContext -> {
            ServletUtils.setSymmetricEngineHolder(servletContext, holder);
            System.setProperty("symmetric.standalone.web", "true");
            servletContext.setInitParameter("multiServerMode", String.valueOf(holder.isMultiServerMode()));
            servletContext.addServlet("sync", new UriHandlerServlet(holder)).addMapping("/sync/*");
            Thread starter = new Thread(() -> {
                holder.start();
                registerControlEndpoint(servletContext);
            }, "engine-start");
            starter.setDaemon(true);
            starter.start();
        };
    }

    /** The remote-status websocket endpoint of the console, when its class is in this build. */
    static void registerControlEndpoint(ServletContext servletContext) {
        Object container = servletContext.getAttribute(ServerContainer.class.getName());
        if (container instanceof ServerContainer) {
            try {
                Class<?> endpoint = Class.forName(CONTROL_ENDPOINT);
                ((ServerContainer) container).addEndpoint(ServerEndpointConfig.Builder.create(endpoint, "/control").build());
            } catch (ClassNotFoundException e) {
                log.info("No /control endpoint: {} is not in this build", CONTROL_ENDPOINT);
            } catch (Exception e) {
                log.warn("Could not register the /control endpoint", e);
            }
        }
    }

    /**
     * Serves /sync/<engine>/compare with the compare handler of the engine the path names, behind the node
     * authentication; the handler's own codes (659, 671 ...) and message go to the caller as they are.
     */
    public static class UriHandlerServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        private final transient SymmetricEngineHolder holder;

        public UriHandlerServlet(SymmetricEngineHolder holder) {
            this.holder = holder;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String[] path = StringUtils.split(StringUtils.defaultString(req.getPathInfo()), '/');
            ISymmetricEngine engine = path.length == 2 && path[1].equals("compare") ? holder.getEngines().get(path[0]) : null;
            if (engine == null) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            HttpServletResponse reply = new HttpServletResponseWrapper(res) {
                @Override
                public void sendError(int statusCode, String message) throws IOException {
                    // Spring Boot's error page would answer codes it doesn't know with 500.
                    resetBuffer();
                    setStatus(statusCode);
                    getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
                }
            };
            try {
                AbstractUriHandler handler = (AbstractUriHandler) Class.forName(COMPARE_HANDLER)
                        .getConstructor(ISymmetricEngine.class, IInterceptor[].class)
                        .newInstance(engine, new IInterceptor[] { new NodeAuthenticationInterceptor(engine) });
                handler.service(req, reply);
            } catch (ClassNotFoundException e) {
                ServletUtils.sendError(reply, HttpServletResponse.SC_NOT_FOUND, "Compare is not in this build");
            } catch (ReflectiveOperationException | jakarta.servlet.ServletException e) {
                throw new IOException(e);
            }
        }
    }

    /** Lets through a caller whose nodeId and securityToken match that node's password. */
    static class NodeAuthenticationInterceptor implements IInterceptor {

        private final ISymmetricEngine engine;

        NodeAuthenticationInterceptor(ISymmetricEngine engine) {
            this.engine = engine;
        }

        @Override
        public boolean before(HttpServletRequest req, HttpServletResponse res) throws IOException {
            String nodeId = ServletUtils.getParameter(req, "nodeId");
            AuthenticationStatus status = engine.getNodeService().getAuthenticationStatus(nodeId,
                    ServletUtils.getParameter(req, "securityToken"));
            if (status != AuthenticationStatus.ACCEPTED) {
                ServletUtils.sendError(res, HttpServletResponse.SC_FORBIDDEN, "Node " + nodeId + ": " + status);
            }
            return status == AuthenticationStatus.ACCEPTED;
        }

        @Override
        public void after(HttpServletRequest req, HttpServletResponse res) {
        }
    }
}
