package hosted;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The stand-in's data folder, where tests put what the device reads and find what it wrote. */
final class Device {
    /**
     * Needs the device.dir system property; new File(null) throws, so without it this class fails
     * to initialise.
     */
    static final File DIR = new File(System.getProperty("device.dir"));

    static File file(String name) {
        return new File(DIR, name);
    }

    static void write(String name, String text) throws IOException {
        // UTF-8 both ways so text round-trips whatever the platform charset.
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /** Waits up to two seconds for a file to hold the text. */
    static boolean waitFor(String name, String text) throws Exception {
        // 100 polls of 20 ms give the two-second limit.
        for (int i = 0; i < 100; i++) {
            // Checked for existence first because read throws on a missing file.
            if (file(name).exists() && read(name).contains(text)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private Device() {
    }
}
