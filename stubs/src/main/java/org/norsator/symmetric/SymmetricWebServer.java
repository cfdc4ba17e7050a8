// Stand-in for the host server's start: a Spring Boot application that starts the engines of the engines folder
// under the home folder (SYM_HOME, default stubs/home), puts their holder where ServletUtils finds it, serves the
// /compare/* URI handler and the /control websocket endpoint, and serves the console (Vaadin) on http.port.
package org.norsator.symmetric;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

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
        if (System.getProperty("symmetric.home") == null && System.getenv("SYM_HOME") == null) {
            System.setProperty("symmetric.home", new File("stubs/home").getAbsolutePath());
        }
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
            servletContext.addServlet("compare", new UriHandlerServlet(holder)).addMapping("/compare/*");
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

    /** Serves /compare/* with the compare handler of the engine named by the request (else the first one). */
    static class UriHandlerServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        private final transient SymmetricEngineHolder holder;

        UriHandlerServlet(SymmetricEngineHolder holder) {
            this.holder = holder;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            ISymmetricEngine engine = null;
            String engineName = req.getParameter("engine");
            for (ISymmetricEngine candidate : holder.getEngines().values()) {
                if (engine == null || candidate.getEngineName().equals(engineName)) {
                    engine = candidate;
                }
            }
            if (engine == null) {
                ServletUtils.sendError(res, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No engine is started");
                return;
            }
            try {
                AbstractUriHandler handler = (AbstractUriHandler) Class.forName(COMPARE_HANDLER)
                        .getConstructor(ISymmetricEngine.class, IInterceptor[].class)
                        .newInstance(engine, new IInterceptor[0]);
                handler.service(req, res);
            } catch (ClassNotFoundException e) {
                ServletUtils.sendError(res, HttpServletResponse.SC_NOT_FOUND, "Compare is not in this build");
            } catch (ReflectiveOperationException | jakarta.servlet.ServletException e) {
                throw new IOException(e);
            }
        }
    }
}
