/*
 * Starts embedded Jetty on a free port in its constructor and offers helpers that send requests to
 * it through one shared HttpClient. Callers build it, use url, get or send, and stop server
 * themselves when done.
 */
package one.xuelun.demo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web app as Jetty deploys it: annotation scanning finds SpringServletContainerInitializer, which
 * calls SpringConfig. Settings files are read from settingsDir.
 */
public class WebApp {
    /**
     * Port 0 lets the system choose a free port; url reads back the port that was actually bound.
     */
    public final Server server = new Server(0);
    public final HttpClient client = HttpClient.newHttpClient();

    public WebApp(String resourceBase, String settingsDir) throws Exception {
        WebAppContext app = new WebAppContext(resourceBase, "/");
        app.setConfigurations(new Configuration[]{new WebInfConfiguration(), new WebXmlConfiguration(),
                new MetaInfConfiguration(), new AnnotationConfiguration()});
        // Classes load from the parent loader first, so test code and the web app share static
        // fields such as DemoInterceptor.seen.
        app.setParentLoaderPriority(true);
        // Entries are joined with ';', and the settings folder is added only when given; with null
        // only the two class folders are added.
        app.setExtraClasspath("target/classes;target/test-classes" + (settingsDir == null ? "" : ";" + settingsDir));
        // Only jars whose names match jstl, spring-web or spring-webmvc are scanned for
        // annotations and initializers.
        app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/(jstl|spring-web|spring-webmvc)-[^/]*\\.jar$");
        // A failing context start makes server.start() throw here instead of serving, which is how
        // a bad setting reaches the caller.
        app.setThrowUnavailableOnStartupException(true);
        server.setHandler(app);
        server.start();
    }

    public String url(String path) {
        // Uses the first connector; path is appended as given, so it should begin with '/'.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url(path))));
    }
}
