/*
 * Starts the Darkstar kernel as a child java process on a free TCP port with a fresh temporary
 * data root, then blocks until its output reports the application ready. A daemon thread echoes
 * each output line to stdout and stores it in a log that logHas scans under the same lock. Tests
 * connect clients to port and call stop to kill the process.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The real Darkstar kernel running the application from its shipped properties, in its own JVM. */
class TestKernel {
    final int port;
    final Process process;
    final List<String> log = new ArrayList<String>();

    TestKernel() throws Exception {
        // Port 0 lets the operating system choose a free port, which is then handed to the kernel.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A new temporary directory gives each kernel an empty data root.
        File root = Files.createTempDirectory("darkspace").toFile();
        // Surefire puts the test class path in this property; otherwise the JVM's own class path
        // is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", cp,
                "-Dcom.sun.sgs.app.root=" + root,
                "-Dcom.sun.sgs.impl.transport.tcp.listen.port=" + port,
                "com.sun.sgs.impl.kernel.Kernel", new File("target/classes/DarkspaceServer.properties").getAbsolutePath());
        // Merges stderr into stdout so the one reader sees every line.
        pb.redirectErrorStream(true);
        process = pb.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    System.out.println(line);
                    synchronized (log) { log.add(line); }
                }
            } catch (Exception e) { }
        });
        // Daemon, so the reader does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waiting for this log line rather than the port means clients only log in after the
        // application has started.
        TestClient.waitFor(() -> logHas("application is ready"));
    }

    boolean logHas(String text) {
        synchronized (log) {
            for (String line : log) if (line.contains(text)) return true;
        }
        return false;
    }

    void stop() {
        process.destroyForcibly();
    }
}
