/*
 * Tests ResourceFilter end to end by starting an embedded Jetty server on a free port and sending
 * real HTTP requests to it. The server's resource base is a per-test temporary folder. Each test
 * writes app.json and page files with write, then calls start, then checks redirects through
 * location, content through body, or status codes through get. start must run before any request
 * helper, and the server it creates is stopped after every test.
 */
package com.callavel.resource.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceFilterTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private Server server;
    private ServletContextHandler context;

    /**
     * The null check covers tests that fail before start creates a server.
     */
    @After
    public void stop() throws Exception {
        if (this.server != null) {
            this.server.stop();
        }
    }

    /**
     * Parent directories are created so nested names such as app/v-1-/index.html work. Existing
     * files are overwritten, and the reload test relies on that.
     */
    private File write(String name, String text) throws IOException {
        File file = new File(this.root.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // Registers the filter as web.xml does, on a context with sessions and a DefaultServlet.
    private void start(String contextPath, String path, String mapping) throws Exception {
        // Port 0 lets the operating system choose a free port; get reads the bound port back from
        // the first connector.
        this.server = new Server(0);
        this.context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        this.context.setContextPath(contextPath);
        this.context.setResourceBase(this.root.getRoot().getAbsolutePath());
        FilterHolder filter = new FilterHolder(ResourceFilter.class);
        filter.setInitParameter("path", path);
        // Mapping the filter for INCLUDE as well as REQUEST dispatches is what lets the include
        // test reach the filter through an inner include.
        this.context.addFilter(filter, mapping, EnumSet.of(DispatcherType.REQUEST, DispatcherType.INCLUDE));
        // DefaultServlet serves files from the resource base, so a request the filter passes
        // returns the file text, and a missing file gives 404.
        this.context.addServlet(DefaultServlet.class, "/");
        this.server.setHandler(this.context);
        this.server.start();
    }

    private HttpURLConnection get(String uri) throws IOException {
        int port = ((ServerConnector) this.server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + uri).openConnection();
        // Redirects are not followed, so callers can read the 302 status and its Location header.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private String location(String uri) throws IOException {
        HttpURLConnection connection = get(uri);
        assertEquals(302, connection.getResponseCode());
        return new URL(connection.getHeaderField("Location")).getFile();
    }

    private String body(String uri) throws IOException {
        HttpURLConnection connection = get(uri);
        assertEquals(200, connection.getResponseCode());
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void releaseModeRedirectsToCurrentVersion() throws Exception {
        write("app/app.json", "{\"mode\": 0, \"version\": \"v-1-\"}");
        write("app/v-1-/index.html", "current");
        start("/", "/app", "/app/*");

        assertEquals("/app/v-1-/index.html?x=1", location("/app/index.html?x=1"));
        // An older version segment is expected to be replaced by v-1-, not kept in front of it.
        assertEquals("/app/v-1-/index.html", location("/app/v-0-/index.html"));
        assertEquals("current", body("/app/v-1-/index.html"));
    }

    @Test
    public void developmentModeServesExistingPagesAndRedirectsTheRest() throws Exception {
        write("app/app.json", "{\"mode\": 1, \"version\": \"v-1-\"}");
        write("app/page.html", "page");
        start("/", "/app", "/app/*");

        assertEquals("page", body("/app/page.html"));
        assertEquals("/app/v-1-/missing.html", location("/app/missing.html"));
        // The versioned path is expected to reach DefaultServlet and give 404, rather than being
        // redirected again.
        assertEquals(404, get("/app/v-1-/missing.html").getResponseCode());
    }

    @Test
    public void configIsFoundUnderContextPathAndReloadedWhenModified() throws Exception {
        write("app/page.html", "page");
        start("/ctx", "/ctx/app", "/app/*");
        // No app.json: mode 0 and version "" stand, so everything under /ctx/app/ passes.
        assertEquals("page", body("/ctx/app/page.html"));

        File config = write("app/app.json", "{\"version\": \"v-1-\"}");
        assertEquals("/ctx/app/v-1-/page.html", location("/ctx/app/page.html"));

        long modified = config.lastModified();
        write("app/app.json", "{\"version\": \"v-2-\"}");
        // Moving the timestamp ten seconds ahead makes the rewrite count as modified even where
        // file times are coarse.
        config.setLastModified(modified + 10000);
        assertEquals("/ctx/app/v-2-/page.html", location("/ctx/app/page.html"));
    }

    @Test
    public void placeholderPathLetsEveryRequestPass() throws Exception {
        write("page.html", "page");
        // The path is left as the unreplaced @path@ token, and the test expects the filter to pass
        // every request.
        start("/", "@path@", "/*");

        assertEquals("page", body("/page.html"));
    }

    @Test
    public void initTrimsPathAndDropsTrailingSlash() throws Exception {
        write("app/app.json", "{\"mode\": 0, \"version\": \"v-1-\"}");
        start("/", " /app/ ", "/app/*");

        // The redirect shows that " /app/ " is expected to act exactly like "/app".
        assertEquals("/app/v-1-/index.html", location("/app/index.html"));
    }

    @Test
    public void requestOutsidePathFails() throws Exception {
        write("app/app.json", "{\"mode\": 0, \"version\": \"v-1-\"}");
        write("other.html", "other");
        start("/", "/app", "/*");

        assertEquals(500, get("/other.html").getResponseCode());
    }

    @Test
    public void includedRequestResolvesToIncludedResource() throws Exception {
        write("app/app.json", "{\"mode\": 1, \"version\": \"v-1-\"}");
        write("app/page.html", "page");
        start("/", "/app", "/app/*");
        // The servlet is added after start and mapped only to /outer; its include is dispatched as
        // INCLUDE.
        this.context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                    throws javax.servlet.ServletException, IOException {
                req.getRequestDispatcher("/app/page.html").include(req, resp);
            }
        }), "/outer");

        // In development mode the filter checks the included page, not /outer, so it is served.
        assertTrue(body("/outer").contains("page"));
    }
}
