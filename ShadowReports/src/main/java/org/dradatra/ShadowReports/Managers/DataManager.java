/*
 * Stores and reads report tickets, reporters, servers, comments and notes, either through
 * SQLManager when mysql.enabled is true or in a data.yml YAML file otherwise, and loads the
 * message file for the chosen language. Nearly every public method checks the mysql flag first. It
 * then either hands the call to SQLManager or walks the tickets, reporters and servers sections of
 * the data file, saving the file right after each write. The flag is read only in the constructor
 * and in reload(), so a changed setting takes effect only after reload(). A second group of
 * methods reads tickets kept in an older flat layout and rebuilds them as Ticket objects, so they
 * can be moved to the new layout.
 */
package org.dradatra.ShadowReports.Managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.Enums.TicketState;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Reporter;
import org.dradatra.ShadowReports.Objects.Server;
import org.dradatra.ShadowReports.Objects.Ticket;
import org.dradatra.ShadowReports.SQL.MySQL;
import org.dradatra.ShadowReports.SQL.SQLManager;

// Class to manage the loading and saving of the Configs and MYSQL
public class DataManager {

    // LISTS, FILECONFIG, FILES etc.
    private final PluginManager pluginManager;
    /**
     * Connection holder; loadSQLInfo() must fill in its host, port and credentials before
     * connect() asks it to connect.
     */
    private final MySQL SQL;
    /**
     * Performs the SQL side of each operation and is given the same MySQL instance that connect()
     * and disconnect() use.
     */
    public final SQLManager sqlManager;
    /**
     * Stays null until reload() runs; getMessages() treats null as the signal to load it lazily.
     */
    private FileConfiguration messageFileConfig = null;
    /**
     * Filled only in file mode; with MySQL enabled reload() never sets it, so it stays null.
     */
    private FileConfiguration dataFileConfig = null;
    /**
     * Always one of the entries of languages, so its index there also finds its code in langs.
     */
    private File messageFile = null;
    /**
     * Set only when file storage is used; saveData() does nothing while it is null.
     */
    private File dataFile = null;
    /**
     * Decides every branch below between SQLManager and data.yml.
     */
    private Boolean mysql = false;
    /**
     * Language files kept in the same order as langs, so one index picks matching entries in both
     * lists; loadLanguage() rebuilds it.
     */
    private List<File> languages = new ArrayList<>();
    /**
     * Language codes, always starting with en and nl, followed by any other .yml names found in
     * the languages folder.
     */
    private List<String> langs = new ArrayList<>(Arrays.asList("en", "nl"));

    public DataManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
        this.SQL = new MySQL(pluginManager);
        this.sqlManager = new SQLManager(SQL, pluginManager);
        // The flag must be read before saveDefault(), which skips creating data.yml when MySQL is
        // used.
        mysql = pluginManager.plugin.getConfig().getBoolean("mysql.enabled");
        // Only makes sure default files exist on disk; the configurations themselves are loaded
        // later by reload(), reached lazily through getMessages() or getData().
        this.saveDefault();
    }

    // Method that reloads everything
    public void reload() {
        // Reloading config.yml first makes the language and mysql.enabled values read below match
        // the file on disk.
        pluginManager.plugin.reloadConfig();
        // loadLanguage() rebuilds langs and languages in step and returns the file of the
        // configured language, falling back to en.
        messageFile = loadLanguage();
        messageFileConfig = YamlConfiguration.loadConfiguration(messageFile);
        // The file's position in languages gives its code in langs; e.g. langs [en, nl, de] with
        // de.yml chosen gives index 2 and the resource languages/de.yml.
        InputStream messageStream = pluginManager.plugin.getResource("languages/" + langs.get(languages.indexOf(messageFile)) + ".yml");
        // A language file of the server owner's own has no copy in the jar; English fills in what
        // it lacks.
        if (messageStream == null) messageStream = pluginManager.plugin.getResource("languages/en.yml");
        // setDefaults lets keys missing from the server's file fall back to the jar's values
        // without writing them into that file.
        if (messageStream != null) {
            YamlConfiguration messageConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(messageStream));
            messageFileConfig.setDefaults(messageConfig);
        }

        // Read again here so a changed mysql.enabled is picked up by every later call.
        mysql = pluginManager.plugin.getConfig().getBoolean("mysql.enabled");
        if (!mysql) {
            if (this.dataFile == null) {
                // The path is built only once; later reloads reuse the same File.
                this.dataFile = new File(pluginManager.plugin.getDataFolder(), "data.yml");
            }
            if (!this.dataFile.exists()) {
                // With replace set to false, an existing data.yml is never overwritten.
                pluginManager.plugin.saveResource("data.yml", false);
            }
            this.dataFileConfig = YamlConfiguration.loadConfiguration(this.dataFile);
            // The bundled data.yml serves as defaults for keys missing from the server's copy, the
            // same way as the messages.
            InputStream dataStream = pluginManager.plugin.getResource("data.yml");
            if (null != dataStream) {
                YamlConfiguration dataConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(dataStream));
                dataFileConfig.setDefaults(dataConfig);
            }
        }
    }

    // Returns the message FileConfig (and if it is not yet loaded, it calls the reload() method to do so
    public FileConfiguration getMessages() {
        // Lazy load: the first caller triggers a full reload() of config, messages and, in file
        // mode, data.
        if (this.messageFileConfig == null) {
            reload();
        }
        return this.messageFileConfig;
    }

    // Returns the data FileConfig (and if it is not yet loaded, it calls the reload() method to do so
    public FileConfiguration getData() {
        // In MySQL mode reload() leaves dataFileConfig null, so this calls reload() each time and
        // returns null; only the file branches below call it.
        if (this.dataFileConfig == null) {
            reload();
        }
        return this.dataFileConfig;
    }

    // Returns the config FileConfig
    public FileConfiguration getConfig() {
        return pluginManager.plugin.getConfig();
    }

    // Method that saves the data.yml
    public void saveData() {
        // Returns quietly when nothing was loaded, as in MySQL mode or before the first getData().
        if (this.dataFileConfig == null || this.dataFile == null) {
            return;
        }
        try {
            // Rewrites the whole file; every write method below calls this right after changing a
            // section, so each change reaches disk at once.
            getData().save(this.dataFile);
        } catch (final IOException e) {
            // A failed write is only logged; the in-memory configuration keeps the change.
            pluginManager.plugin.getLogger().log(Level.SEVERE, "Could not save data to data.yml", e);
        }
    }

    // Method that saves the default config.yml, without overwriting a currently available one
    public void saveDefault() {
        // saveDefaultConfig leaves an existing config.yml untouched.
        pluginManager.plugin.saveDefaultConfig();
        // Makes sure the language files exist; messageFileConfig itself stays null until reload().
        messageFile = loadLanguage();
        if (!mysql) {
            // Only the path is prepared here; reload() does the actual loading of data.yml.
            this.dataFile = new File(pluginManager.plugin.getDataFolder(), "data.yml");
            if (!this.dataFile.exists()) {
                pluginManager.plugin.saveResource("data.yml", false);
            }
        }
    }

    // Method that loads the MYSQL info
    public void loadSQLInfo() {
        // Reads the keys host, port, database, username, password and SSL from the mysql section
        // of config.yml.
        ConfigurationSection section = getConfig().getConfigurationSection("mysql");
        SQL.setInfo(section.getString("host"), section.getString("port"), section.getString("database"),
                section.getString("username"), section.getString("password"), section.getBoolean("SSL"));
    }

    // Method that either uses MYSQL or the local data file as database
    public void connect(Player player) {
        // In MySQL mode the connection details are loaded right before connecting, so edits to
        // config.yml since the last reload are used.
        if (mysql) {
            loadSQLInfo();
            SQL.connect(player);
        } else {
            // Stored on pluginManager.dataOutdated; loadData is skipped while the file still holds
            // the old layout, so old tickets are not read as new ones.
            pluginManager.dataOutdated = isOutdatedDataStructure();
            if (!pluginManager.dataOutdated) {
                pluginManager.loadData(player);
            }
        }
    }

    // Method that disconnects the MYSQL connection if present
    public void disconnect() {
        if (mysql) {
            SQL.disconnect();
        }
    }

    // Method that returns whether MYSQL is connected or not. Local Data.yml is default true
    public Boolean isConnected() {
        // For MySQL this is the live state of the connection.
        if (mysql) {
            return SQL.isConnected();
        } else {
            // File storage needs no connection, so it always counts as connected.
            return true;
        }
    }

    // Method that creates the database tables if MYSQL is enabled
    public void createTable() {
        // Does nothing in file mode or while the connection is down.
        if (mysql && isConnected()) {
            sqlManager.createTable();
        }
    }

    // Method that loads all the language files in the language folder to a list
    public File loadLanguage() {
        // The folder path is built by joining strings, so the files are looked for in <data
        // folder>/languages.
        final File folder = new File(pluginManager.plugin.getDataFolder() + "/languages");
        // listFiles() returns null when the folder does not exist yet, e.g. on first start; then
        // only en and nl are used.
        File[] listOfFiles = folder.listFiles();
        // Reset on each call so language files removed since the last call drop out, while en and
        // nl always stay at positions 0 and 1.
        langs = new ArrayList<>(Arrays.asList("en", "nl"));

        if (listOfFiles != null) {
            for (int i = 0; i < listOfFiles.length; i++) {
                // Only plain .yml files count; e.g. languages/de.yml adds the code de, and a name
                // already in the list is not added twice.
                if (listOfFiles[i].isFile() && listOfFiles[i].getName().endsWith(".yml")) {
                    String name = listOfFiles[i].getName().replace(".yml", "");
                    if (!langs.contains(name)) {
                        langs.add(name);
                    }
                }
            }
        }

        // Cleared and refilled in the same order as langs so the two lists keep matching indices.
        languages.clear();

        for (String language : langs) {
            File temp = new File(folder, language + ".yml");
            languages.add(temp);
            if (!temp.exists()) {
                // Only a missing file is copied from the jar resource of the same name; files
                // found in the folder already exist, so in practice this copies only en or nl.
                pluginManager.plugin.saveResource("languages/" + language + ".yml", false);
            }
        }

        // The chosen code is stored on pluginManager.lang for the rest of the plugin.
        pluginManager.lang = getConfig().getString("language");

        // Also covers an absent language key, since getString then returns null and the list holds
        // no null; e.g. language fr with no fr.yml falls back to en.
        if (!langs.contains(pluginManager.lang)) {
            pluginManager.lang = "en";
        }

        // en is always at index 0, so the fallback always finds a file.
        return languages.get(langs.indexOf(pluginManager.lang));
    }

    // Method that creates a ticket in the database
    public void createTicket(Ticket ticket) {
        if (mysql) {
            sqlManager.createTicket(ticket);
        } else {
            // An empty file and a file without a tickets section both end with a tickets section,
            // so the path below always has a parent.
            if (getData().getKeys(false).isEmpty()) {
                getData().createSection("tickets");
            }
            if (!getData().getKeys(false).contains("tickets")) {
                getData().createSection("tickets");
            }
            // A reporters section always stands beside the tickets, also when only the console
            // opened them, so isOutdatedDataStructure() does not take the file for the old layout.
            if (!getData().getKeys(false).contains("reporters")) {
                getData().createSection("reporters");
            }
            // createSection replaces whatever sits at that path, so a ticket whose ID is already
            // in the file is overwritten completely, comments and notes included.
            ConfigurationSection section = getData().createSection("tickets." + ticket.getID());
            // A ticket without a reporter is stored as the text Console, which getTicket() and
            // getTicketFromStringList() recognise case-insensitively.
            section.set("uuid", ticket.getReporter() == null ? "Console" : ticket.getReporter().getUUID().toString());
            section.set("bungee", ticket.getServer().getBungeeName());
            // Time is stored as text from messageManager.getDateString and read back with
            // getStringDate, so the two must use the same format.
            section.set("time", pluginManager.messageManager.getDateString(ticket.getTime()));
            section.set("location.world", ticket.getWorldName());
            // Only block coordinates are kept; e.g. x 10.7 becomes 10 and x -0.5 becomes -1, since
            // block coordinates round down.
            section.set("location.x", ticket.getLocation().getBlockX());
            section.set("location.y", ticket.getLocation().getBlockY());
            section.set("location.z", ticket.getLocation().getBlockZ());
            // Yaw and pitch are rounded to whole degrees, e.g. 89.6 becomes 90; getTicket() reads
            // them back as ints.
            section.set("location.yaw", Math.round(ticket.getLocation().getYaw()));
            section.set("location.pitch", Math.round(ticket.getLocation().getPitch()));
            // The state is stored by enum name and read back with valueOf after upper-casing.
            section.set("state", ticket.getState().name());
            section.set("message", ticket.getMessage());
            saveData();
        }
    }

    // Method that returns whether a certain ticket exists or not (provided by the ID)
    public boolean existsTicket(Integer id) {
        // Each missing level returns false before the next is checked, so getConfigurationSection
        // below never gets an absent path.
        if (mysql) {
            return sqlManager.existsTicket(id);
        } else {
            if (getData().getKeys(false).isEmpty()) {
                return false;
            }
            if (!getData().getKeys(false).contains("tickets")) {
                return false;
            }
            // Section keys are strings, so the ID is compared by its text, e.g. 7 as "7".
            if (!getData().getConfigurationSection("tickets").getKeys(false).contains(id.toString())) {
                return false;
            }
        }
        return true;
    }

    // Method that returns whether a certain reporter exists or not (provided by the UUID)
    public boolean existsReporter(UUID uuid) {
        if (mysql) {
            return sqlManager.existsReporter(uuid);
        } else {
            if (getData().getKeys(false).isEmpty()) {
                return false;
            }
            if (!getData().getKeys(false).contains("reporters")) {
                return false;
            }
            // Reporters are keyed by the UUID's standard text form, the same form addReporter()
            // writes.
            if (!getData().getConfigurationSection("reporters").getKeys(false).contains(uuid.toString())) {
                return false;
            }
        }
        return true;
    }

    // Method that returns whether a certain server exists or not (provided by the bungeename)
    public boolean existsServer(String bungee) {
        if (mysql) {
            return sqlManager.existsServer(bungee);
        } else {
            if (getData().getKeys(false).isEmpty()) {
                return false;
            }
            if (!getData().getKeys(false).contains("servers")) {
                return false;
            }
            // Servers are keyed by their bungee name exactly as given.
            if (!getData().getConfigurationSection("servers").getKeys(false).contains(bungee)) {
                return false;
            }
        }
        return true;
    }

    // Method that deletes all data from the database
    public void deleteData() {
        // MySQL mode hands the whole wipe to SQLManager.emptyTable().
        if (mysql) {
            sqlManager.emptyTable();
        } else {
            if (getData().getKeys(false).isEmpty()) {
                return;
            }
            if (getData().getKeys(false).contains("tickets")) {
                // Setting a path to null removes it; top-level keys other than tickets, reporters
                // and servers stay.
                getData().set("tickets", null);
            }
            if (getData().getKeys(false).contains("reporters")) {
                getData().set("reporters", null);
            }
            if (getData().getKeys(false).contains("servers")) {
                getData().set("servers", null);
            }
            saveData();
        }
    }

    // Method that adds a comment in the database to a provided ticket if that ticket exists
    public void addComment(Integer ticketID, Comment comment) {
        if (mysql) {
            sqlManager.addComment(ticketID, comment);
        } else {
            // A comment for a ticket that is not in the file is dropped without any message.
            if (existsTicket(ticketID)) {
                if (!getData().getConfigurationSection("tickets." + ticketID).getKeys(false).contains("comments")) {
                    getData().createSection("tickets." + ticketID + ".comments");
                }
                // Keyed by the comment's own ID; a comment with the same ID on this ticket is
                // replaced.
                ConfigurationSection section = getData().createSection("tickets." + ticketID + ".comments." + comment.getID());
                section.set("commenter", comment.getCommenter());
                section.set("deleted", comment.isDeleted());
                section.set("message", comment.getMessage());
                saveData();
            }
        }
    }

    // Method that adds a note in the database to a provided ticket if that ticket exists
    public void addNote(Integer ticketID, Note note) {
        if (mysql) {
            sqlManager.addNote(ticketID, note);
        } else {
            if (existsTicket(ticketID)) {
                if (!getData().getConfigurationSection("tickets." + ticketID).getKeys(false).contains("notes")) {
                    getData().createSection("tickets." + ticketID + ".notes");
                }
                // Keyed by the note's own ID; a note with the same ID on this ticket is replaced.
                ConfigurationSection section = getData().createSection("tickets." + ticketID + ".notes." + note.getID());
                section.set("noter", note.getNoter());
                section.set("deleted", note.isDeleted());
                section.set("message", note.getMessage());
                saveData();
            }
        }
    }

    // Method that adds a reporter in the database if that reporter isn't already in there
    public void addReporter(Reporter reporter) {
        if (mysql) {
            sqlManager.addReporter(reporter);
        } else {
            // An existing reporter is left as it is, name included; updateReporter() is the path
            // that changes a stored name.
            if (!existsReporter(reporter.getUUID())) {
                // Both checks make sure a reporters section exists before a child path is created
                // under it.
                if (getData().getKeys(false).isEmpty()) {
                    getData().createSection("reporters");
                }
                if (!getData().getKeys(false).contains("reporters")) {
                    getData().createSection("reporters");
                }
                ConfigurationSection section = getData().createSection("reporters." + reporter.getUUID().toString());
                section.set("name", reporter.getName());
                saveData();
            }
        }
    }

    // Method that adds a server in the database if that server isn't already in there
    public void addServer(Server server) {
        if (mysql) {
            sqlManager.addServer(server);
        } else {
            // An existing server is left as it is; updateServer() changes its stored server name.
            if (!existsServer(server.getBungeeName())) {
                if (getData().getKeys(false).isEmpty()) {
                    getData().createSection("servers");
                }
                if (!getData().getKeys(false).contains("servers")) {
                    getData().createSection("servers");
                }
                ConfigurationSection section = getData().createSection("servers." + server.getBungeeName());
                section.set("server", server.getServerName());
                saveData();
            }
        }
    }

    // Method that updates a ticket in the database if that ticket is present
    public void updateTicket(Ticket ticket) {
        if (mysql) {
            sqlManager.updateTicket(ticket);
        } else {
            // Only the state changes after creation; every other ticket field is written once by
            // createTicket().
            if (existsTicket(ticket.getID())) {
                ConfigurationSection section = getData().getConfigurationSection("tickets." + ticket.getID());
                section.set("state", ticket.getState().name());
                saveData();
            }
        }
    }

    // Method that updates a comment in the database if that comment is present
    public void updateComment(Integer ticketID, Comment comment) {
        if (mysql) {
            sqlManager.updateComment(ticketID, comment);
        } else {
            if (existsTicket(ticketID)) {
                ConfigurationSection section = getData().getConfigurationSection("tickets." + ticketID);
                // A missing comments section or comment ID returns without saving.
                if (!section.getKeys(false).contains("comments")) {
                    return;
                }
                if (!section.getConfigurationSection("comments").getKeys(false).contains(comment.getID().toString())) {
                    return;
                }
                // Only the deleted flag is written; commenter and message stay as first stored.
                section.set("comments." + comment.getID() + ".deleted", comment.isDeleted());
                saveData();
            }
        }
    }

    // Method that updates a note in the database if that note is present
    public void updateNote(Integer ticketID, Note note) {
        if (mysql) {
            sqlManager.updateNote(ticketID, note);
        } else {
            if (existsTicket(ticketID)) {
                ConfigurationSection section = getData().getConfigurationSection("tickets." + ticketID);
                // A missing notes section or note ID returns without saving.
                if (!section.getKeys(false).contains("notes")) {
                    return;
                }
                if (!section.getConfigurationSection("notes").getKeys(false).contains(note.getID().toString())) {
                    return;
                }
                // Only the deleted flag is written; noter and message stay as first stored.
                section.set("notes." + note.getID() + ".deleted", note.isDeleted());
                saveData();
            }
        }
    }

    // Method that updates a reporter in the database if that reporter is present
    public void updateReporter(Reporter reporter) {
        if (mysql) {
            sqlManager.updateReporter(reporter);
        } else {
            if (existsReporter(reporter.getUUID())) {
                ConfigurationSection section = getData().getConfigurationSection("reporters." + reporter.getUUID().toString());
                // The name is the only reporter field the file keeps besides its UUID key.
                section.set("name", reporter.getName());
                saveData();
            }
        }
    }

    // Method that updates a server in the database if that server is present
    public void updateServer(Server server) {
        if (mysql) {
            sqlManager.updateServer(server);
        } else {
            if (existsServer(server.getBungeeName())) {
                ConfigurationSection section = getData().getConfigurationSection("servers." + server.getBungeeName());
                // The server name is the only field kept besides the bungee key.
                section.set("server", server.getServerName());
                saveData();
            }
        }
    }

    // Method that returns a ticket from the database if that ticket is present
    public Ticket getTicket(Integer id) {
        if (mysql) {
            return sqlManager.getTicket(id);
        } else {
            Ticket ticket = null;
            if (existsTicket(id)) {
                ConfigurationSection section = getData().getConfigurationSection("tickets." + id);

                Reporter reporter = null;
                // The text Console, in any case, leaves reporter null; any other value must be a
                // UUID, first looked up in pluginManager.reporters.
                if (!section.getString("uuid").equalsIgnoreCase("Console")) {
                    reporter = pluginManager.reporters.get(UUID.fromString(section.getString("uuid")));
                    if (reporter == null) {
                        // A reporter missing from the cache gets the name unknown and is handed to
                        // pluginManager.newReporter so later lookups can find it.
                        reporter = new Reporter(UUID.fromString(section.getString("uuid")), "unknown");
                        pluginManager.newReporter(reporter);
                    }
                }

                // An unknown server gets the name unknown but, unlike the reporter above, is not
                // added to pluginManager.servers.
                Server server = pluginManager.servers.get(section.getString("bungee"));
                if (server == null) {
                    server = new Server(section.getString("bungee"), "unknown");
                }

                // Comment IDs are the section keys parsed as ints, so key "3" becomes comment 3.
                Map<Integer, Comment> comments = new HashMap<>();
                if (section.getKeys(false).contains("comments")) {
                    section.getConfigurationSection("comments").getKeys(false).forEach(commentID -> {
                        ConfigurationSection section_comment = section.getConfigurationSection("comments." + commentID);
                        Comment comment = new Comment(Integer.parseInt(commentID), section_comment.getString("commenter"),
                                section_comment.getString("message"), section_comment.getBoolean("deleted"));
                        comments.put(Integer.parseInt(commentID), comment);
                    });
                }

                Map<Integer, Note> notes = new HashMap<>();
                if (section.getKeys(false).contains("notes")) {
                    section.getConfigurationSection("notes").getKeys(false).forEach(noteID -> {
                        ConfigurationSection section_note = section.getConfigurationSection("notes." + noteID);
                        Note note = new Note(Integer.parseInt(noteID), section_note.getString("noter"),
                                section_note.getString("message"), section_note.getBoolean("deleted"));
                        notes.put(Integer.parseInt(noteID), note);
                    });
                }

                // Bukkit.getWorld returns null when no world of that name is loaded; the world
                // name is also passed on its own, so the ticket still knows it.
                ticket = new Ticket(id, reporter, server, pluginManager.messageManager.getStringDate(section.getString("time")),
                        new Location(Bukkit.getWorld(section.getString("location.world")), section.getInt("location.x"),
                                section.getInt("location.y"), section.getInt("location.z"),
                                section.getInt("location.yaw"), section.getInt("location.pitch")),
                        section.getString("location.world"), TicketState.valueOf(section.getString("state").toUpperCase()),
                        section.getString("message"), comments, notes);
            }
            // null when the ID is not in the file.
            return ticket;
        }
    }

    // Method that updates and returns a map of tickets
    public Map<Integer, Ticket> updateTickets(Map<Integer, Ticket> tickets) {
        // Merges the file into the caller's map, which is changed in place and returned; tickets
        // in the map but missing from the file stay untouched.
        if (mysql) {
            return sqlManager.updateTickets(tickets);
        } else {
            if (getData().getKeys(false).isEmpty()) {
                return tickets;
            }
            if (!getData().getKeys(false).contains("tickets")) {
                return tickets;
            }
            if (getData().getConfigurationSection("tickets").getKeys(false).isEmpty()) {
                return tickets;
            }
            // Every ticket key must be a whole number, since it goes through Integer.parseInt.
            for (String key : getData().getConfigurationSection("tickets").getKeys(false)) {
                Integer id = Integer.parseInt(key);
                ConfigurationSection section = getData().getConfigurationSection("tickets." + id);

                // Known tickets are updated in place; unknown IDs are loaded in full through
                // getTicket().
                if (tickets.containsKey(id)) {
                    Ticket ticket = tickets.get(id);
                    // The state always comes from the file, replacing the one in memory.
                    ticket.setState(TicketState.valueOf(section.getString("state").toUpperCase()));
                    if (section.getKeys(false).contains("comments")) {
                        Map<Integer, Comment> comments = ticket.getComments();
                        section.getConfigurationSection("comments").getKeys(false).forEach(commentID -> {
                            ConfigurationSection section_comment = section.getConfigurationSection("comments." + commentID);
                            Integer comment_id = Integer.parseInt(commentID);
                            if (comments.containsKey(comment_id)) {
                                Comment comment = comments.get(comment_id);
                                // Deletion only spreads one way: a comment flagged deleted in the
                                // file is deleted here, but one deleted here is never restored
                                // from the file.
                                if (section_comment.getBoolean("deleted") && !comment.isDeleted()) {
                                    comment.delete();
                                    comments.put(comment_id, comment);
                                }
                            } else {
                                // Comments present only in the file are read with getComment();
                                // e.g. local {1, 2} against file {1, 2, 3} with 2 deleted leaves 2
                                // deleted and adds 3.
                                comments.put(comment_id, getComment(id, comment_id));
                            }
                        });
                        ticket.setComments(comments);
                    }
                    if (section.getKeys(false).contains("notes")) {
                        Map<Integer, Note> notes = ticket.getNotes();
                        section.getConfigurationSection("notes").getKeys(false).forEach(noteID -> {
                            ConfigurationSection section_note = section.getConfigurationSection("notes." + noteID);
                            Integer note_id = Integer.parseInt(noteID);
                            if (notes.containsKey(note_id)) {
                                Note note = notes.get(note_id);
                                // Same one-way rule as comments: a deleted flag in the file
                                // deletes the local note, never the other way.
                                if (section_note.getBoolean("deleted") && !note.isDeleted()) {
                                    note.delete();
                                    notes.put(note_id, note);
                                }
                            } else {
                                // Notes present only in the file are read with getNote().
                                notes.put(note_id, getNote(id, note_id));
                            }
                        });
                        ticket.setNotes(notes);
                    }
                    tickets.put(id, ticket);
                } else {
                    // The ticket is new to the caller's map, so it is read in full from the file.
                    tickets.put(id, getTicket(id));
                }
            }
            return tickets;
        }
    }

    // Method that updates and returns a map of reporters
    public Map<UUID, Reporter> updateReporters(Map<UUID, Reporter> reporters) {
        if (mysql) {
            return sqlManager.updateReporters(reporters);
        } else {
            if (getData().getKeys(false).isEmpty()) {
                return reporters;
            }
            if (!getData().getKeys(false).contains("reporters")) {
                return reporters;
            }
            if (getData().getConfigurationSection("reporters").getKeys(false).isEmpty()) {
                return reporters;
            }
            for (String key : getData().getConfigurationSection("reporters").getKeys(false)) {
                // Every reporter key must be a valid UUID string, since it goes through
                // UUID.fromString.
                UUID uuid = UUID.fromString(key);
                ConfigurationSection section = getData().getConfigurationSection("reporters." + key);
                if (reporters.containsKey(uuid)) {
                    Reporter reporter = reporters.get(uuid);
                    // Only the name can differ, so the reporter is rewritten only when the stored
                    // name changed.
                    if (!section.getString("name").equals(reporter.getName())) {
                        reporter.setName(section.getString("name"));
                        reporters.put(uuid, reporter);
                    }
                } else {
                    // A reporter present only in the file is read with getReporter().
                    reporters.put(uuid, getReporter(uuid));
                }
            }
            return reporters;
        }
    }

    // Method that updates and returns a map of servers
    public Map<String, Server> updateServers(Map<String, Server> servers) {
        if (mysql) {
            return sqlManager.updateServers(servers);
        } else {
            if (getData().getKeys(false).isEmpty()) {
                return servers;
            }
            if (!getData().getKeys(false).contains("servers")) {
                return servers;
            }
            if (getData().getConfigurationSection("servers").getKeys(false).isEmpty()) {
                return servers;
            }
            for (String bungee : getData().getConfigurationSection("servers").getKeys(false)) {
                ConfigurationSection section = getData().getConfigurationSection("servers." + bungee);
                if (servers.containsKey(bungee)) {
                    Server server = servers.get(bungee);
                    // Only the server name can differ, so the entry is rewritten only when it
                    // changed.
                    if (!section.getString("server").equals(server.getServerName())) {
                        server.setServerName(section.getString("server"));
                        servers.put(bungee, server);
                    }
                } else {
                    // A server present only in the file is read with getServer().
                    servers.put(bungee, getServer(bungee));
                }
            }
            return servers;
        }
    }

    // Method that returns a reporter if that reporter exists
    public Reporter getReporter(UUID uuid) {
        if (mysql) {
            return sqlManager.getReporter(uuid);
        } else {
            Reporter reporter = null;
            // null when the UUID is not in the file.
            if (existsReporter(uuid)) {
                ConfigurationSection section = getData().getConfigurationSection("reporters." + uuid.toString());
                reporter = new Reporter(uuid, section.getString("name"));
            }
            return reporter;
        }
    }

    // Method that returns a server if that server exists
    public Server getServer(String bungee) {
        if (mysql) {
            return sqlManager.getServer(bungee);
        } else {
            Server server = null;
            // null when the bungee name is not in the file.
            if (existsServer(bungee)) {
                ConfigurationSection section = getData().getConfigurationSection("servers." + bungee);
                server = new Server(bungee, section.getString("server"));
            }
            return server;
        }
    }

    // Method that returns a comment from the data file
    private Comment getComment(Integer ticketID, Integer commentID) {
        // File mode only; it assumes the comment exists, which holds for its caller because the ID
        // was just read from the same file.
        ConfigurationSection section = getData().getConfigurationSection("tickets." + ticketID + ".comments." + commentID);
        return new Comment(commentID, section.getString("commenter"), section.getString("message"), section.getBoolean("deleted"));
    }

    // Method that returns a note from the data file
    private Note getNote(Integer ticketID, Integer noteID) {
        // File mode only; like getComment(), its caller passes only IDs just read from the file.
        ConfigurationSection section = getData().getConfigurationSection("tickets." + ticketID + ".notes." + noteID);
        return new Note(noteID, section.getString("noter"), section.getString("message"), section.getBoolean("deleted"));
    }

    // Method that returns a list of ticketIDs
    public List<Integer> getTicketIDs() {
        if (mysql) {
            return sqlManager.getTicketIDs();
        } else {
            List<Integer> ticketIDs = new ArrayList<>();
            if (getData().getKeys(false).isEmpty()) {
                return ticketIDs;
            }
            if (!getData().getKeys(false).contains("tickets")) {
                return ticketIDs;
            }
            // IDs come in the order of the keys in the tickets section.
            for (String id : getData().getConfigurationSection("tickets").getKeys(false)) {
                ticketIDs.add(Integer.parseInt(id));
            }
            return ticketIDs;
        }
    }

    // Method that returns a list of reporterUUIDs
    public List<UUID> getReporterUUIDs() {
        if (mysql) {
            return sqlManager.getReporterUUIDs();
        } else {
            List<UUID> reporterUUIDs = new ArrayList<>();
            if (getData().getKeys(false).isEmpty()) {
                return reporterUUIDs;
            }
            if (!getData().getKeys(false).contains("reporters")) {
                return reporterUUIDs;
            }
            for (String uuid : getData().getConfigurationSection("reporters").getKeys(false)) {
                reporterUUIDs.add(UUID.fromString(uuid));
            }
            return reporterUUIDs;
        }
    }

    // Method that returns a list of serverIDs
    public List<String> getServerIDs() {
        if (mysql) {
            return sqlManager.getServerIDs();
        } else {
            List<String> serverIDs = new ArrayList<>();
            if (getData().getKeys(false).isEmpty()) {
                return serverIDs;
            }
            if (!getData().getKeys(false).contains("servers")) {
                return serverIDs;
            }
            for (String id : getData().getConfigurationSection("servers").getKeys(false)) {
                serverIDs.add(id);
            }
            return serverIDs;
        }
    }

    // Method that returns a new free ticketID
    public Integer getavailableID() {
        // Takes the last ID in key order and adds one; e.g. [1, 2, 5] gives 6, and an empty list
        // gives 1. The result lies above every stored ID only when the last key is the largest, as
        // when tickets are added in rising order.
        List<Integer> ids = getTicketIDs();
        Integer id = 1;
        if (ids.size() > 0) {
            id = ids.get(ids.size() - 1) + 1;
        }
        return id;
    }

    // Checks whether the data structure is outdated or not, returns a boolean
    public Boolean isOutdatedDataStructure() {
        if (mysql) {
            return sqlManager.isOutdatedDataStructure();
        } else {
            // An empty file or one without tickets has nothing to move, so it counts as current.
            if (getData().getKeys(false).isEmpty()) {
                return false;
            }
            if (!getData().getKeys(false).contains("tickets")) {
                return false;
            }
            // Old files have tickets but no reporters section; e.g. tickets.1 without reporters is
            // outdated, while an empty tickets section or one with reporters beside it is not.
            // createTicket() always adds reporters, so files it writes never match.
            if (!getData().getKeys(false).contains("reporters")) {
                if (!getData().getConfigurationSection("tickets").getKeys(false).isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    // Method that returns the ticketIDs in case of an old data structure
    public List<Integer> getTicketIDsFromOldSystem() {
        if (mysql) {
            return sqlManager.getTicketIDsFromOldSystem();
        } else {
            List<Integer> ticketIDs = new ArrayList<>();
            if (getData().getKeys(false).isEmpty()) {
                return ticketIDs;
            }
            if (!getData().getKeys(false).contains("tickets")) {
                return ticketIDs;
            }
            // Same reading as getTicketIDs(); kept separate so the SQL side can read the old
            // tables.
            for (String id : getData().getConfigurationSection("tickets").getKeys(false)) {
                ticketIDs.add(Integer.parseInt(id));
            }
            return ticketIDs;
        }
    }

    // Method that returns the ticket in case that an old data structure is present
    public Ticket getTicketFromOldSystem(Integer id) {
        // Fields are collected by position: 0 id, 1 uuid, 2 name, 3 bungee, 4 server, 5 time, 6
        // location, 7 state, 8 message, 9 comments, 10 notes; the list from sqlManager must use
        // the same order, since getTicketFromStringList() reads by position.
        List<String> ticketinfo = new ArrayList<>();
        if (mysql) {
            ticketinfo = sqlManager.getTicketFromOldSystem(id);
        } else {
            if (getData().getKeys(false).isEmpty()) {
                return null;
            }
            if (!getData().getKeys(false).contains("tickets")) {
                return null;
            }
            if (!getData().getConfigurationSection("tickets").getKeys(false).contains(id.toString())) {
                return null;
            }
            ConfigurationSection section = getData().getConfigurationSection("tickets." + id);
            ticketinfo.add(id.toString());
            ticketinfo.add(section.getString("uuid"));
            ticketinfo.add(section.getString("name"));
            ticketinfo.add(section.getString("bungee"));
            ticketinfo.add(section.getString("server"));
            ticketinfo.add(section.getString("time"));
            // The old layout keeps the location as one string, which getStringLocation() splits
            // apart.
            ticketinfo.add(section.getString("location"));
            ticketinfo.add(section.getString("state"));
            ticketinfo.add(section.getString("message"));
            // null marks a ticket without comments or notes, which getTicketFromStringList()
            // checks before parsing.
            ticketinfo.add(section.getKeys(false).contains("comments") ? section.getString("comments") : null);
            ticketinfo.add(section.getKeys(false).contains("notes") ? section.getString("notes") : null);
        }

        // An empty list, as when the SQL side found nothing, gives null.
        return ticketinfo.isEmpty() ? null : getTicketFromStringList(ticketinfo);
    }

    // Method that returns a ticket out of a stringList from the old data structure
    private Ticket getTicketFromStringList(List<String> ticketinfo) {
        Integer ticketID = Integer.parseInt(ticketinfo.get(0));
        Reporter reporter = null;
        // As in the new layout, the text Console in any case means no reporter.
        if (!ticketinfo.get(1).equalsIgnoreCase("Console")) {
            UUID uuid = UUID.fromString(ticketinfo.get(1));
            reporter = pluginManager.reporters.get(uuid);
            if (reporter == null) {
                // The old layout kept the reporter's name on each ticket, so that name is used and
                // the reporter goes straight into pluginManager.reporters.
                reporter = new Reporter(uuid, ticketinfo.get(2));
                pluginManager.reporters.put(uuid, reporter);
            }
        }
        Server server = pluginManager.servers.get(ticketinfo.get(3));
        if (server == null) {
            // The server is built from the old bungee and server fields and cached in
            // pluginManager.servers.
            server = new Server(ticketinfo.get(3), ticketinfo.get(4));
            pluginManager.servers.put(ticketinfo.get(3), server);
        }
        Date time = pluginManager.messageManager.getStringDate(ticketinfo.get(5));
        Location location = getStringLocation(ticketinfo.get(6));
        // String.split treats ticket.splitting_char as a regular expression; the world name is the
        // first part of the location string.
        String worldName = ticketinfo.get(6).split(getConfig().getString("ticket.splitting_char"))[0];
        TicketState state = TicketState.valueOf(ticketinfo.get(7).toUpperCase());
        String message = ticketinfo.get(8);

        Map<Integer, Comment> comments = new HashMap<>();
        if (ticketinfo.get(9) != null) {
            // Old comments are one string of alternating commenter and text entries; e.g. with ;
            // as splitter, a;hi;b;%deleted%spam gives comment 1 by a saying hi and comment 2 by b
            // saying spam, marked deleted.
            String[] commentlist = ticketinfo.get(9).split(getConfig().getString("ticket.splitting_char"));
            // Runs while a full pair remains, so a trailing unpaired entry is ignored; IDs are
            // numbered 1, 2, … by position.
            for (int i = 1; i * 2 <= commentlist.length; i++) {
                // Deleted is decided by the %deleted% prefix, and every occurrence of that marker
                // is stripped from the text.
                Comment comment = new Comment(i, commentlist[2 * i - 2], commentlist[2 * i - 1].replace("%deleted%", ""),
                        commentlist[2 * i - 1].startsWith("%deleted%"));
                comments.put(i, comment);
            }
        }

        Map<Integer, Note> notes = new HashMap<>();
        if (ticketinfo.get(10) != null) {
            // Notes use the same alternating noter and text encoding as comments.
            String[] notelist = ticketinfo.get(10).split(getConfig().getString("ticket.splitting_char"));
            for (int i = 1; i * 2 <= notelist.length; i++) {
                Note note = new Note(i, notelist[2 * i - 2], notelist[2 * i - 1].replace("%deleted%", ""),
                        notelist[2 * i - 1].startsWith("%deleted%"));
                notes.put(i, note);
            }
        }
        return new Ticket(ticketID, reporter, server, time, location, worldName, state, message, comments, notes);
    }

    // Method that returns a location from a string
    private Location getStringLocation(String loc) {
        // Expected order is world, x, y, z, then optional yaw and pitch, all joined by
        // ticket.splitting_char.
        String[] locData = loc.split(getConfig().getString("ticket.splitting_char"));
        if (locData.length < 4) {
            // Fewer than four parts gives the origin of the first loaded world.
            return new Location(Bukkit.getWorlds().get(0), 0, 0, 0, 0, 0);
        } else {
            // A missing yaw or pitch defaults to 0; e.g. world;1;64;2 gives yaw 0 and pitch 0.
            return new Location(Bukkit.getWorld(locData[0]), Float.parseFloat(locData[1]), Float.parseFloat(locData[2]),
                    Float.parseFloat(locData[3]), (locData.length < 5 ? 0 : Float.parseFloat(locData[4])),
                    (locData.length < 6 ? 0 : Float.parseFloat(locData[5])));
        }
    }

    // Method that empties the old data file ready to use for the new data structure
    public void deleteOldData() {
        // Removes every top-level key, not only tickets, so the file is empty before the new
        // layout is written.
        if (!mysql) {
            if (getData().getKeys(false).isEmpty()) {
                return;
            }
            for (String key : getData().getKeys(false)) {
                getData().set(key, null);
            }
            saveData();
        } else {
            // MySQL mode hands the cleanup to SQLManager.deleteOldData().
            sqlManager.deleteOldData();
        }
    }

}
