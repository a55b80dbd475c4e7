/*
 * Reads all of src/main/java into one string and uses regular expressions to collect every message
 * key and config key the code reads as a literal. It then checks that en.yml, nl.yml and
 * config.yml each set all of them. The paths are relative, so the test depends on running from the
 * project directory. Known keys are asserted first, so an extraction that finds nothing does not
 * pass.
 */
package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Every message and config key the plug-in's code reads is in en.yml, nl.yml and config.yml. */
class MessageKeysTest {

    /**
     * Captures a quoted literal that is directly followed by a closing parenthesis, so only calls
     * whose last argument is a plain string literal are picked up.
     */
    static final String LITERALS = "\"([^\"]*)\"\\)";

    @Test
    void everyKeyTheCodeReadsIsInTheLanguageFilesAndTheConfig() throws IOException {
        String code;
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            StringBuilder all = new StringBuilder();
            // Every .java file is appended into one string, so a match can run past the end of one
            // file into the next.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) all.append(Files.readString(file));
            code = all.toString();
        }
        Set<String> messages = keys(code, "getMessages\\(\\)\\.getString\\(" + LITERALS, "");
        // keys handed to the message helpers: the one-word literals (commands and permissions are not)
        Matcher call = Pattern.compile("(?:messageFromFile|sendClickableMessage|sendConfirmMessage)\\((.*?)\\);", Pattern.DOTALL).matcher(code);
        while (call.find()) {
            Matcher literal = Pattern.compile("\"([^\"]*)\"").matcher(call.group(1));
            while (literal.find()) if (literal.group(1).matches("\\w+")) messages.add(literal.group(1));
        }
        Set<String> config = keys(code, "getConfig\\(\\)\\.get(?:String|Int|Boolean|StringList)\\(" + LITERALS, "");
        // Takes the text from getConfigurationSection("mysql"); up to the first closing brace, and
        // prefixes the keys read there from the section with "mysql.".
        Matcher mysql = Pattern.compile("getConfigurationSection\\(\"mysql\"\\);(.*?)\\}", Pattern.DOTALL).matcher(code);
        // Fails if that section lookup is no longer in the code, so its keys cannot silently go
        // unchecked.
        assertTrue(mysql.find());
        config.addAll(keys(mysql.group(1), "section\\.get\\w+\\(" + LITERALS, "mysql."));

        // These known keys prove that each extraction still works; an empty set would otherwise
        // pass the checks below.
        assertTrue(messages.containsAll(List.of("ticket_closed_while_offline", "ticket_reminder_hovertext", "no_connection_player", "clear_data")), messages::toString);
        assertTrue(config.containsAll(List.of("ticket_comments.text_staff", "menu_in_list.hovertext_page_up", "mysql.SSL", "safe_teleport.banned_blocks")), config::toString);
        // Each entry of a non-empty list names the file and the key that is not set in it.
        assertEquals(List.of(), missing(messages, "src/main/resources/languages/en.yml"));
        assertEquals(List.of(), missing(messages, "src/main/resources/languages/nl.yml"));
        assertEquals(List.of(), missing(config, "src/main/resources/config.yml"));
    }

    /** The keys in the literal arguments the pattern's group 1 finds. */
    private static Set<String> keys(String code, String pattern, String prefix) {
        // The TreeSet keeps the keys sorted and without duplicates, so failure lists come out in a
        // stable order.
        Set<String> keys = new TreeSet<>();
        Matcher matcher = Pattern.compile(pattern).matcher(code);
        while (matcher.find()) keys.add(prefix + matcher.group(1));
        return keys;
    }

    private static List<String> missing(Set<String> keys, String file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(Path.of(file).toFile());
        List<String> missing = new ArrayList<>();
        // isSet treats a key as missing only if it has no value at all, so a key set to an empty
        // string still counts.
        for (String key : keys) if (!yaml.isSet(key)) missing.add(file + ": " + key);
        return missing;
    }
}
