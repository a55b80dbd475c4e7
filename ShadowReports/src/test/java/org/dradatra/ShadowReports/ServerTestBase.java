package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder with the plug-in loaded from the test class
 * path, as the server loads it from a jar, and runs console lines on it.
 */
abstract class ServerTestBase {

    @TempDir
    Path folder;
    CraftServer server;

    /**
     * Writes config.yml with the given key/value pairs over the bundled one, then starts; returns
     * what the start printed.
     */
    List<String> start(Object... settings) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(new File(dataFolder(), "config.yml"));
        return restart();
    }

    List<String> restart() {
        if (server != null) server.stop();
        server = CraftServer.start(folder.toFile(), true);
        server.awaitIdle();
        return server.drain();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    File dataFolder() {
        return new File(folder.toFile(), "plugins/ShadowReports");
    }

    YamlConfiguration data() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "data.yml"));
    }

    /**
     * Runs console lines, each once the server is idle again after the one before (a join starts
     * an asynchronous reload), and returns what was printed.
     */
    List<String> run(String... lines) {
        for (String line : lines) {
            server.run(line);
            server.awaitIdle();
        }
        return server.drain();
    }

    /** The longest placeholder-free part of an English message, as it is printed. */
    static String text(String key) {
        YamlConfiguration en = YamlConfiguration.loadConfiguration(new InputStreamReader(ServerTestBase.class.getResourceAsStream("/languages/en.yml"), StandardCharsets.UTF_8));
        String longest = "";
        for (String part : ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', en.getString(key))).split("%[a-z_]+%|\n")) {
            if (part.trim().length() > longest.length()) longest = part.trim();
        }
        return longest;
    }

    static void assertPrinted(List<String> lines, String fragment) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(fragment)), () -> "no line with '" + fragment + "' in " + lines);
    }

    static void assertNotPrinted(List<String> lines, String fragment) {
        if (lines.stream().anyMatch(l -> l.contains(fragment))) fail("'" + fragment + "' printed in " + lines);
    }
}
