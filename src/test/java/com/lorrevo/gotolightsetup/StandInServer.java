/*
 * Starts the Python server script as a child process and gives tests its base URL and its JSON
 * state. The constructor takes a free local port, launches the script on it and waits for a first
 * output line containing "listening". It then keeps draining the output on a daemon thread and
 * only then sets url. state() reads /stub/state through that url, and the caller must call stop()
 * to end the process. dataFile() prepares the JSON file that is passed as "--data".
 */
package com.lorrevo.gotolightsetup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/gotolight_server.py on a free port of 127.0.0.1 for StartApp and the tests, and
 * reads back its state.
 */
public class StandInServer {
    public final String url;
    private final Process process;

    /** Extra arguments go to the stand-in as given, e.g. "--data", file. */
    public StandInServer(String... args) throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the script can
        // bind that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/gotolight_server.py", "--port", "" + port));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets the first-line check below also see a startup error
        // trace from the script.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the script prints its first line; null means the process ended without
        // printing.
        String line = output.readLine();
        if (line == null || !line.contains("listening")) {
            process.destroy();
            throw new IllegalStateException("the stand-in did not start: " + line);
        }
        // Without this reader the pipe buffer could fill and stall the script; as a daemon thread
        // it does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) { }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        url = "http://127.0.0.1:" + port;
    }

    /** Writes a --data file holding the given state. */
    public static String dataFile(String json) throws Exception {
        File file = File.createTempFile("gotolight-state", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    public JsonObject state() throws Exception {
        // Each call opens a new connection; a non-2xx reply makes getInputStream throw, and a body
        // that is not a JSON object makes getAsJsonObject throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/stub/state").openConnection();
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }

    public void stop() {
        // Sends the kill request without waiting for the process to exit.
        process.destroy();
    }
}
