/*
 * Test helper with two jobs. It runs a Java source file as a child process with the current JDK
 * and collects the child's merged output line by line. It also polls a condition while idling
 * Robolectric's main looper. The constructor returns only after the child prints a line containing
 * "ready", and close kills the child and waits for it to exit.
 */
package top.valvonia.wificlock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 测试用：以子进程启动 stubs/ 下的替身并收集其输出；空转主线程Looper直到条件成立。
 */
class StubProcess implements AutoCloseable {

    /**
     * Filled by the reader thread; printed holds the list's lock while streaming, because
     * iterating a synchronized list needs it.
     */
    final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Process process;

    StubProcess(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // java.home runs the same JDK as the tests, which launches a .java file directly in
        // source-file mode.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        Collections.addAll(command, args);
        // Merging stderr leaves one stream to drain, so a child writing errors cannot block on a
        // full pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) output.add(line);
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive while it is still blocked reading a child's
        // output.
        reader.setDaemon(true);
        reader.start();
        await(() -> printed("ready"), "ready");
    }

    boolean printed(String text) {
        synchronized (output) {
            return output.stream().anyMatch(line -> line.contains(text));
        }
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        idleUntil(condition, Duration.ZERO, what);
    }

    /** 空转主线程Looper（每轮把Robolectric的时钟推进step），直到条件成立。 */
    static void idleUntil(BooleanSupplier condition, Duration step, String what) throws InterruptedException {
        // Gives up after 30 seconds of wall time, checking every 20 ms; the Duration.ZERO from
        // await runs due work without moving Robolectric time.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return;
        }
        // fail throws an AssertionError naming what was awaited.
        fail("timed out waiting for " + what);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
