// Stand-in server: runs in the current folder (plug-ins in plugins/) and reads console lines from
// stdin until "stop" or the end of the input.
package org.bukkit.craftbukkit.v1_20_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        CraftServer server = CraftServer.start(new File("."), false, false);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                server.run(line);
            }
        }
        server.stop();
        System.exit(0);
    }
}
