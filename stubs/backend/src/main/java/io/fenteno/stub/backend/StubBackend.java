// Stand-in for the Fenteno backend (API, tracking and paywall hosts), used for local runs and tests.
package io.fenteno.stub.backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small local HTTP server that answers the SDK's API, tracking and paywall calls from JSON files.
 *
 * <p>One instance serves all three base URLs: point the API, tracking and paywall URLs at
 * {@link #baseUrl()}. It binds to 127.0.0.1 only, replies with JSON files read from a data folder
 * (see {@code stubs/backend/README.md}), answers every purchase validation as not paid, and keeps
 * every request and every event batch it receives, in order, for tests to read.
 *
 * <pre>{@code
 * try (StubBackend backend = StubBackend.start(0, null)) {   // any free port, shipped sample data
 *     String url = backend.baseUrl();                          // "http://127.0.0.1:<port>/"
 *     ...
 *     backend.requests();                                      // [GET /app/<sha1>/configuration, ...]
 *     backend.events();                                        // raw bodies of POST app/<sha1>/events
 * }
 * }</pre>
 */
public final class StubBackend implements AutoCloseable {

    /** System property holding the port to bind (0 = any free port). */
    public static final String PORT_PROPERTY = "fenteno.stub.port";
    /** System property holding the data folder. */
    public static final String DATA_PROPERTY = "fenteno.stub.data";
    /** System property that, when {@code true}, logs each request to stderr. */
    public static final String VERBOSE_PROPERTY = "fenteno.stub.verbose";

    private static final String HOST = "127.0.0.1";
    private static final String BUNDLED_DATA = "fenteno-stub-data";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path dataDir;
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private volatile boolean verbose = Boolean.getBoolean(VERBOSE_PROPERTY);

    private StubBackend(HttpServer server, ExecutorService executor, Path dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port    the port to bind, 0 for any free port
     * @param dataDir the data folder, or {@code null} for {@link #defaultDataDir()}
     * @return the running server
     * @throws UncheckedIOException when the port cannot be bound
     * @throws IllegalArgumentException when the data folder does not exist
     */
    public static StubBackend start(int port, Path dataDir) {
        Path data = dataDir != null ? dataDir : defaultDataDir();
        if (!Files.isDirectory(data)) {
            throw new IllegalArgumentException("Data folder not found: " + data);
        }
        AtomicInteger threadCount = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "fenteno-stub-backend-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
            StubBackend backend = new StubBackend(server, executor, data);
            server.createContext("/", new StubRoutes(backend, data));
            server.setExecutor(executor);
            server.start();
            return backend;
        } catch (IOException e) {
            executor.shutdownNow();
            throw new UncheckedIOException("Cannot bind " + HOST + ":" + port, e);
        }
    }

    /** Starts a server on the given port with the default data folder. */
    public static StubBackend start(int port) {
        return start(port, null);
    }

    /**
     * Starts a server from the settings: port from {@value #PORT_PROPERTY} (default 0), data
     * folder from {@value #DATA_PROPERTY} (default: the shipped sample data).
     */
    public static StubBackend start() {
        return start(Integer.getInteger(PORT_PROPERTY, 0), null);
    }

    /** The bound port. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:<port>/}, with the trailing slash Retrofit base URLs need. */
    public String baseUrl() {
        return "http://" + HOST + ":" + port() + "/";
    }

    /** The data folder the files are served from. */
    public Path dataDir() {
        return dataDir;
    }

    /** Every request received so far, in order (a snapshot). */
    public List<RecordedRequest> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    /** The body of every event batch posted to {@code app/{sha1}/events} so far, in order (a snapshot). */
    public List<String> events() {
        synchronized (events) {
            return List.copyOf(events);
        }
    }

    /** Forgets the recorded requests and events. */
    public void reset() {
        synchronized (requests) {
            requests.clear();
        }
        synchronized (events) {
            events.clear();
        }
    }

    /** Turns logging of each request to stderr on or off. */
    public StubBackend verbose(boolean on) {
        this.verbose = on;
        return this;
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    void record(RecordedRequest request) {
        synchronized (requests) {
            requests.add(request);
        }
    }

    void recordEvent(String body) {
        synchronized (events) {
            events.add(body);
        }
    }

    void log(RecordedRequest request, int status) {
        if (verbose) {
            String query = request.query() == null ? "" : "?" + request.query();
            System.err.println("[stub-backend] " + request.method() + " " + request.path() + query + " -> " + status);
        }
    }

    /**
     * The data folder used when none is given: the {@value #DATA_PROPERTY} property if set, else the
     * module's {@code data/} folder (found next to the compiled classes, or as
     * {@code stubs/backend/data} or {@code data} under the working directory), else the copy of the
     * sample data packed in the jar.
     */
    public static Path defaultDataDir() {
        String property = System.getProperty(DATA_PROPERTY);
        if (property != null && !property.isBlank()) {
            return Path.of(property).toAbsolutePath();
        }
        List<Path> candidates = new ArrayList<>();
        Path codeLocation = codeLocation();
        if (codeLocation != null) {
            // target/classes or target/<name>.jar -> the module folder.
            Path target = codeLocation.getParent();
            if (target != null && target.getParent() != null) {
                candidates.add(target.getParent().resolve("data"));
            }
        }
        candidates.add(Path.of("stubs", "backend", "data"));
        candidates.add(Path.of("data"));
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate.resolve("configuration.json"))) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        Path bundled = bundledDataDir();
        if (bundled != null) {
            return bundled;
        }
        throw new IllegalStateException("No data folder found; set -D" + DATA_PROPERTY + "=<folder>");
    }

    private static Path codeLocation() {
        try {
            CodeSource source = StubBackend.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }
            URI uri = source.getLocation().toURI();
            return "file".equals(uri.getScheme()) ? Path.of(uri) : null;
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    private static Path bundledDataDir() {
        URL url = StubBackend.class.getResource("/" + BUNDLED_DATA + "/configuration.json");
        if (url == null) {
            return null;
        }
        try {
            URI uri = url.toURI();
            if ("file".equals(uri.getScheme())) {
                return Path.of(uri).getParent();
            }
            if ("jar".equals(uri.getScheme())) {
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                return fs.getPath("/" + BUNDLED_DATA);
            }
        } catch (URISyntaxException | IOException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Starts a server and keeps it running until the process is stopped.
     *
     * <p>Port: first argument, else {@value #PORT_PROPERTY}, else 0 (any free port). Data folder:
     * second argument, else {@value #DATA_PROPERTY}, else the shipped sample data. Prints the base
     * URL alone on the first line of stdout and logs each request to stderr.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : Integer.getInteger(PORT_PROPERTY, 0);
        Path data = args.length > 1 ? Path.of(args[1]).toAbsolutePath() : null;
        StubBackend backend = start(port, data).verbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop, "fenteno-stub-backend-shutdown"));
        System.out.println(backend.baseUrl());
        System.out.flush();
        System.err.println("[stub-backend] Fenteno stand-in backend on " + backend.baseUrl()
                + " serving " + backend.dataDir().toUri());
        Thread.currentThread().join();
    }
}
