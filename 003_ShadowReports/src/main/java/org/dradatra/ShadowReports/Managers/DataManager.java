/*
 * Stores tickets, reporters, servers, comments and notes either through the SQL layer or in a
 * local data.yml YAML file. Each public operation picks its path from the mysql flag, which is
 * read from the "mysql.enabled" config value. It also loads the message file for the chosen
 * language, copying bundled language files into the data folder and using the bundled copy as
 * defaults. In YAML mode, every write edits a section under "tickets", "reporters" or "servers"
 * and then calls saveData, and every read rebuilds objects from those sections. The *FromOldSystem
 * methods read an older ticket layout, where location, comments and notes are single strings
 * joined by the configured splitting character.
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

public class DataManager {

    /**
     * Shared plugin state: the plugin instance, the reporters and servers caches, the lang value
     * and the dataOutdated flag are all read or written through this reference.
     */
    private final PluginManager pluginManager;
    /**
     * Connection wrapper that loadSQLInfo fills with host and credentials before connect uses it.
     */
    private final MySQL SQL;
    public final SQLManager sqlManager;

    /**
     * Both configs stay null until reload runs; getMessages and getData treat null as the signal
     * to load them.
     */
    private FileConfiguration messageFileConfig = null;
    private FileConfiguration dataFileConfig = null;

    private File messageFile = null;

    /**
     * Only assigned in YAML mode, so it can still be null when the plugin started with MySQL
     * enabled.
     */
    private File dataFile = null;
    /**
     * Every persistence method branches on this flag; it is read in the constructor and again on
     * each reload.
     */
    private Boolean mysql = false;


    /**
     * Kept parallel to langs: languages.get(i) is the file for langs.get(i), and reload depends on
     * that pairing through indexOf.
     */
    private List<File> languages = new ArrayList<>();
    private List<String> langs = new ArrayList<>(Arrays.asList("en","nl"));

    /**
     * The SQL objects are built first and the flag is read before saveDefault, because saveDefault
     * uses the flag to decide whether data.yml is created.
     */
    public DataManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
        this.SQL = new MySQL(pluginManager);
        this.sqlManager = new SQLManager(SQL,pluginManager);
        mysql = pluginManager.plugin.getConfig().getBoolean("mysql.enabled");
        saveDefault();
    }

    /**
     * Re-reads config.yml, reselects the language file and, in YAML mode, reloads data.yml; both
     * YAML files get their bundled copies as defaults so that keys missing on disk still resolve.
     */
    public void reload(){
        pluginManager.plugin.reloadConfig();

        messageFile = loadLanguage();
        this.messageFileConfig = YamlConfiguration.loadConfiguration(messageFile);
        // The bundled resource name is found by the position of messageFile in languages; for
        // example, lang "nl" gives index 1, so "languages/nl.yml" is loaded. This works because
        // loadLanguage returns an element of that list.
        InputStream messageStream = pluginManager.plugin.getResource("languages/"+langs.get(languages.indexOf(messageFile))+".yml");
        if (messageStream != null) {
            YamlConfiguration messageConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(messageStream));
            messageFileConfig.setDefaults(messageConfig);
        }

        // The flag is read again so that a changed mysql.enabled value takes effect on reload; in
        // MySQL mode dataFileConfig is left as it was.
        mysql = pluginManager.plugin.getConfig().getBoolean("mysql.enabled");
        if(!mysql) {
            if (dataFile == null) dataFile = new File(pluginManager.plugin.getDataFolder(), "data.yml");
            // saveResource with false does not overwrite, so an existing data.yml is kept.
            if (!dataFile.exists()) pluginManager.plugin.saveResource("data.yml", false);
            this.dataFileConfig = YamlConfiguration.loadConfiguration(dataFile);
            InputStream dataStream = pluginManager.plugin.getResource("data.yml");
            if (dataStream != null) {
                YamlConfiguration dataConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(dataStream));
                // Values from the bundled data.yml only answer lookups for keys that the file on
                // disk lacks; they are not written into it.
                dataFileConfig.setDefaults(dataConfig);
            }
        }

    }

    public FileConfiguration getMessages(){
        if(this.messageFileConfig == null)
            reload();

        return this.messageFileConfig;
    }

    /**
     * Loads lazily; in MySQL mode reload does not set dataFileConfig, so this returns whatever was
     * loaded before, possibly null.
     */
    public FileConfiguration getData(){
        if(this.dataFileConfig == null)
            reload();

        return this.dataFileConfig;
    }

    public FileConfiguration getConfig(){
        return pluginManager.plugin.getConfig();
    }

    /**
     * Does nothing when no data file was loaded; an I/O failure is logged at SEVERE and not
     * rethrown, so callers carry on as if the write succeeded.
     */
    public void saveData(){
        if (this.dataFileConfig == null || this.dataFile == null)
            return;
        try {
            getData().save(this.dataFile);
        } catch (IOException e) {
            pluginManager.plugin.getLogger().log(Level.SEVERE,"Could not save data to data.yml",e);
        }
    }

    /**
     * Writes config.yml if it is missing, makes sure the language files exist, and in YAML mode
     * creates data.yml from the bundled resource.
     */
    public void saveDefault(){
        pluginManager.plugin.saveDefaultConfig();

        this.messageFile = loadLanguage();
        if(!mysql) {
            this.dataFile = new File(pluginManager.plugin.getDataFolder(), "data.yml");
            if (!dataFile.exists()) pluginManager.plugin.saveResource("data.yml", false);
        }
    }

    /**
     * Copies the host, port, database, credentials and SSL setting from the "mysql" section of
     * config.yml into the connection wrapper; connect calls this before each SQL connect.
     */
    public void loadSQLInfo(){
        ConfigurationSection section = getConfig().getConfigurationSection("mysql");
        SQL.setInfo(
                section.getString("host"),
                section.getString("port"),
                section.getString("database"),
                section.getString("username"),
                section.getString("password"),
                section.getBoolean("SSL"));
    }

    /**
     * In YAML mode there is nothing to open: the layout is checked first, the result is stored on
     * pluginManager.dataOutdated, and data is loaded only when the layout is current. The player
     * is passed on to whichever step runs.
     */
    public void connect(Player player){
        if(mysql) {
            loadSQLInfo();
            SQL.connect(player);
        }else {
            pluginManager.dataOutdated = isOutdatedDataStructure();
            if(!pluginManager.dataOutdated)
                pluginManager.loadData(player);
        }
    }

    public void disconnect(){
        if(mysql)
            SQL.disconnect();
    }

    /**
     * YAML storage has no connection, so it always reports connected.
     */
    public Boolean isConnected(){
        if(mysql)
            return SQL.isConnected();
        else
            return true;
    }

    //Mysql creating table
    public void createTable(){
        // The table is only created when MySQL is enabled and the connection is open; otherwise
        // the call does nothing.
        if(mysql && isConnected())
            sqlManager.createTable();
    }

    /**
     * Makes sure each kept language file exists in the languages folder, rebuilds the languages
     * list to match langs, and returns the file for the configured language.
     */
    public File loadLanguage(){

        File folder = new File(pluginManager.plugin.getDataFolder()+"/languages");
        File[] listOfFiles = folder.listFiles();
        if(listOfFiles != null)
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {
                    String name = listOfFiles[i].getName().replace(".yml","");
                    if(!langs.contains(name))
                        langs.add(name);
                }
            }
        //Only the bundled languages are kept
        langs = new ArrayList<>(Arrays.asList("en","nl"));

        // Cleared and rebuilt in the same order as langs so that the indices of the two lists line
        // up.
        languages.clear();

        for (String language : langs) {
            File temp = new File(folder, language+".yml");
            languages.add(temp);
            // Bundled language files are copied only when missing, so edits made on disk survive.
            if(!temp.exists())
                pluginManager.plugin.saveResource("languages/"+language+".yml",false);
        }

        pluginManager.lang = getConfig().getString("language");
        // A missing or unknown "language" value falls back to English; for example, "de" becomes
        // "en".
        if (!langs.contains(pluginManager.lang))
            pluginManager.lang = "en";

        return languages.get(langs.indexOf(pluginManager.lang));

    }

    /**
     * In YAML mode writes tickets.<id> with the reporter uuid ("Console" when there is none), the
     * bungee name, the formatted time, the block location, the rounded yaw and pitch, the state
     * name and the message.
     */
    public void createTicket(Ticket ticket){
        if(mysql)
            sqlManager.createTicket(ticket);
        else{
            // Together with the next check, this makes sure the "tickets" parent section exists
            // before a child is created under it.
            if(getData().getKeys(false).isEmpty())
                getData().createSection("tickets");
            if(!getData().getKeys(false).contains("tickets"))
                getData().createSection("tickets");

            // createSection replaces any existing section with the same ID, so writing an ID that
            // is already used overwrites that ticket.
            ConfigurationSection section = getData().createSection("tickets."+ticket.getID());
            section.set("uuid",ticket.getReporter() == null ? "Console" : ticket.getReporter().getUUID().toString());
            section.set("bungee",ticket.getServer().getBungeeName());
            // Stored as a formatted string; getTicket turns it back into a Date through
            // messageManager.getStringDate.
            section.set("time",pluginManager.messageManager.getDateString(ticket.getTime()));
            section.set("location.world",ticket.getWorldName());
            section.set("location.x",ticket.getLocation().getBlockX());
            section.set("location.y",ticket.getLocation().getBlockY());
            section.set("location.z",ticket.getLocation().getBlockZ());
            // Yaw and pitch are rounded to whole numbers, for example 89.6 becomes 90, matching
            // the getInt reads in getTicket.
            section.set("location.yaw",Math.round(ticket.getLocation().getYaw()));
            section.set("location.pitch",Math.round(ticket.getLocation().getPitch()));
            section.set("state",ticket.getState().name());
            section.set("message",ticket.getMessage());
            saveData();
        }
    }

    /**
     * Each check runs only after the previous one passed, so getConfigurationSection is never
     * called on a missing "tickets" path. IDs are compared as strings, so 7 matches the key "7".
     */
    public boolean existsTicket(Integer id){
        if(mysql)
            return sqlManager.existsTicket(id);
        else{
            if (getData().getKeys(false).isEmpty())
                return false;
            if (!getData().getKeys(false).contains("tickets"))
                return false;
            if (!getData().getConfigurationSection("tickets").getKeys(false).contains(id.toString()))
                return false;
            return true;
        }
    }

    /**
     * Same three-step check as existsTicket, applied to the "reporters" section with the UUID
     * string as the key.
     */
    public boolean existsReporter(UUID uuid){
        if(mysql)
            return sqlManager.existsReporter(uuid);
        else{
            if (getData().getKeys(false).isEmpty())
                return false;
            if (!getData().getKeys(false).contains("reporters"))
                return false;
            if (!getData().getConfigurationSection("reporters").getKeys(false).contains(uuid.toString()))
                return false;
            return true;
        }
    }

    /**
     * Same three-step check, applied to the "servers" section with the bungee name as the key.
     */
    public boolean existsServer(String bungee){
        if(mysql)
            return sqlManager.existsServer(bungee);
        else{
            if (getData().getKeys(false).isEmpty())
                return false;
            if (!getData().getKeys(false).contains("servers"))
                return false;
            if (!getData().getConfigurationSection("servers").getKeys(false).contains(bungee))
                return false;
            return true;
        }
    }

    /**
     * In YAML mode only the tickets, reporters and servers sections are removed; other top-level
     * keys stay, unlike deleteOldData.
     */
    public void deleteData(){
        if(mysql)
            sqlManager.emptyTable();
        else{
            if (getData().getKeys(false).isEmpty())
                return;
            if (getData().getKeys(false).contains("tickets"))
                getData().set("tickets", null);
            if (getData().getKeys(false).contains("reporters"))
                getData().set("reporters", null);
            if (getData().getKeys(false).contains("servers"))
                getData().set("servers", null);
            saveData();
        }
    }

    /**
     * The comment is silently dropped when the ticket is absent; it is stored under
     * comments.<commentID>, and an existing comment with the same ID is replaced.
     */
    public void addComment(Integer ticketID, Comment comment){
        if(mysql)
            sqlManager.addComment(ticketID,comment);
        else{
            if (!existsTicket(ticketID))
                return;
            if (!getData().getConfigurationSection("tickets." + ticketID).getKeys(false).contains("comments"))
                getData().createSection("tickets." + ticketID + ".comments");
            ConfigurationSection section = getData().createSection("tickets." + ticketID + ".comments." + comment.getID());
            section.set("commenter", comment.getCommenter());
            section.set("deleted", comment.isDeleted());
            section.set("message", comment.getMessage());
            saveData();
        }
    }

    /**
     * Mirrors addComment for notes: the note is dropped when the ticket is absent, and a note with
     * the same ID is replaced.
     */
    public void addNote(Integer ticketID, Note note){
        if(mysql)
            sqlManager.addNote(ticketID,note);
        else{
            if (!existsTicket(ticketID))
                return;
            if (!getData().getConfigurationSection("tickets." + ticketID).getKeys(false).contains("notes"))
                getData().createSection("tickets." + ticketID + ".notes");
            ConfigurationSection section = getData().createSection("tickets." + ticketID + ".notes." + note.getID());
            section.set("noter", note.getNoter());
            section.set("deleted", note.isDeleted());
            section.set("message", note.getMessage());
            saveData();
        }
    }

    /**
     * Does nothing when the reporter already exists, so a changed name is not written here;
     * updateReporter does that.
     */
    public void addReporter(Reporter reporter){
        if(mysql)
            sqlManager.addReporter(reporter);
        else{
            if (existsReporter(reporter.getUUID()))
                return;
            if (getData().getKeys(false).isEmpty())
                getData().createSection("reporters");
            if (!getData().getKeys(false).contains("reporters"))
                getData().createSection("reporters");

            ConfigurationSection section = getData().createSection("reporters." + reporter.getUUID().toString());
            section.set("name", reporter.getName());
            saveData();
        }
    }

    /**
     * Does nothing when the bungee name is already stored; updateServer changes the server name of
     * an existing entry.
     */
    public void addServer(Server server){
        if(mysql)
            sqlManager.addServer(server);
        else{
            if (existsServer(server.getBungeeName()))
                return;
            if (getData().getKeys(false).isEmpty())
                getData().createSection("servers");
            if (!getData().getKeys(false).contains("servers"))
                getData().createSection("servers");

            ConfigurationSection section = getData().createSection("servers." + server.getBungeeName());
            section.set("server", server.getServerName());
            saveData();
        }
    }

    /**
     * Only the state is rewritten in YAML mode; every other ticket field keeps the value it had
     * when created.
     */
    public void updateTicket(Ticket ticket){
        if(mysql)
            sqlManager.updateTicket(ticket);
        else{
            if (!existsTicket(ticket.getID()))
                return;
            ConfigurationSection section = getData().getConfigurationSection("tickets."+ticket.getID());
            section.set("state",ticket.getState().name());
            saveData();
        }
    }

    /**
     * Only the deleted flag is rewritten; a missing ticket, comments section or comment ID makes
     * the call a no-op.
     */
    public void updateComment(Integer ticketID, Comment comment){
        if(mysql)
            sqlManager.updateComment(ticketID,comment);
        else{
            if (!existsTicket(ticketID))
                return;
            ConfigurationSection section = getData().getConfigurationSection("tickets."+ticketID);
            if (!section.getKeys(false).contains("comments"))
                return;
            if (!section.getConfigurationSection("comments").getKeys(false).contains(comment.getID().toString()))
                return;
            section.set("comments." + comment.getID() + ".deleted", comment.isDeleted());
            saveData();
        }
    }

    /**
     * Same as updateComment for notes: only the deleted flag changes, and a missing ticket, notes
     * section or note ID is ignored.
     */
    public void updateNote(Integer ticketID, Note note){
        if(mysql)
            sqlManager.updateNote(ticketID,note);
        else{
            if (!existsTicket(ticketID))
                return;
            ConfigurationSection section = getData().getConfigurationSection("tickets."+ticketID);
            if (!section.getKeys(false).contains("notes"))
                return;
            if (!section.getConfigurationSection("notes").getKeys(false).contains(note.getID().toString()))
                return;
            section.set("notes." + note.getID() + ".deleted", note.isDeleted());
            saveData();
        }
    }

    /**
     * Rewrites the stored name of an existing reporter; an unknown UUID is ignored.
     */
    public void updateReporter(Reporter reporter){
        if(mysql)
            sqlManager.updateReporter(reporter);
        else{
            if (!existsReporter(reporter.getUUID()))
                return;
            ConfigurationSection section = getData().getConfigurationSection("reporters."+reporter.getUUID().toString());
            section.set("name",reporter.getName());
            saveData();
        }
    }

    /**
     * Rewrites the server name stored under an existing bungee name; an unknown bungee name is
     * ignored.
     */
    public void updateServer(Server server){
        if(mysql)
            sqlManager.updateServer(server);
        else{
            if (!existsServer(server.getBungeeName()))
                return;
            ConfigurationSection section = getData().getConfigurationSection("servers."+server.getBungeeName());
            section.set("server",server.getServerName());
            saveData();
        }
    }

    /**
     * Returns null when the ticket is absent; otherwise it rebuilds the ticket, comments and notes
     * from the YAML section.
     */
    public Ticket getTicket(Integer id){
        if(mysql)
            return sqlManager.getTicket(id);
        else{

            Ticket ticket = null;
            if (!existsTicket(id));
            else{

                ConfigurationSection section = getData().getConfigurationSection("tickets."+id);
                Reporter reporter = null;
                // "Console" means no reporter. Otherwise the cached reporter is used, and if none
                // is cached a placeholder named "unknown" is created and registered through
                // newReporter.
                if(!section.getString("uuid").equalsIgnoreCase("Console")){
                    reporter = pluginManager.reporters.get(UUID.fromString(section.getString("uuid")));
                    if (reporter == null){
                        reporter = new Reporter(UUID.fromString(section.getString("uuid")), "unknown");
                        pluginManager.newReporter(reporter);
                    }
                }
                // A missing server gets a placeholder named "unknown", which, unlike the reporter
                // placeholder, is not added to the cache.
                Server server = pluginManager.servers.get(section.getString("bungee"));
                if(server == null)
                    server = new Server(section.getString("bungee"),"unknown");
                Map<Integer, Comment> comments = new HashMap<Integer, Comment>();
                if(section.getKeys(false).contains("comments")) {
                    // Comment keys are their IDs as strings, parsed back to Integer for both the
                    // Comment and the map key.
                    section.getConfigurationSection("comments").getKeys(false).forEach(commentID -> {
                        ConfigurationSection section_comment = section.getConfigurationSection("comments." + commentID);
                        Comment comment = new Comment(Integer.parseInt(commentID), section_comment.getString("commenter"), section_comment.getString("message"), section_comment.getBoolean("deleted"));
                        comments.put(Integer.parseInt(commentID), comment);
                    });
                }

                Map<Integer, Note> notes = new HashMap<Integer, Note>();
                if(section.getKeys(false).contains("notes")) {
                    section.getConfigurationSection("notes").getKeys(false).forEach(noteID -> {
                        ConfigurationSection section_note = section.getConfigurationSection("notes." + noteID);
                        Note note = new Note(Integer.parseInt(noteID), section_note.getString("noter"), section_note.getString("message"), section_note.getBoolean("deleted"));
                        notes.put(Integer.parseInt(noteID), note);
                    });
                }

                // The Location uses the stored integer coordinates; Bukkit.getWorld returns null
                // for a world that is not loaded, so the world name is also passed separately. The
                // state text is upper-cased before valueOf.
                ticket = new Ticket(id,reporter,server,pluginManager.messageManager.getStringDate(section.getString("time")),new Location(Bukkit.getWorld(section.getString("location.world")),section.getInt("location.x"),section.getInt("location.y"),section.getInt("location.z"),section.getInt("location.yaw"),section.getInt("location.pitch")),section.getString("location.world"),TicketState.valueOf(section.getString("state").toUpperCase()),section.getString("message"),comments,notes);


            }
            return ticket;
        }
    }

    /**
     * Returns null when the UUID has no entry; otherwise it builds a Reporter from the stored
     * name.
     */
    public Reporter getReporter(UUID uuid){
        if(mysql)
            return sqlManager.getReporter(uuid);
        else{

            Reporter reporter = null;
            if(existsReporter(uuid)) {
                ConfigurationSection section = getData().getConfigurationSection("reporters." + uuid.toString());
                reporter = new Reporter(uuid, section.getString("name"));
            }
            return reporter;
        }
    }

    /**
     * Returns null when the bungee name has no entry; otherwise it builds a Server from the stored
     * server name.
     */
    public Server getServer(String bungee){
        if(mysql)
            return sqlManager.getServer(bungee);
        else{
            Server server = null;
            if(existsServer(bungee)){
                ConfigurationSection section = getData().getConfigurationSection("servers."+bungee);
                server = new Server(bungee,section.getString("server"));
            }
            return server;
        }
    }

    /**
     * In YAML mode the keys under "tickets" are parsed as integers in the order getKeys returns
     * them; an empty file or a missing section gives an empty list.
     */
    public List<Integer> getTicketIDs(){
        if(mysql)
            return sqlManager.getTicketIDs();
        else{
            List<Integer> ticketIDs = new ArrayList<>();
            if(getData().getKeys(false).isEmpty())
                return ticketIDs;
            if(!getData().getKeys(false).contains("tickets"))
                return ticketIDs;
            for(String id : getData().getConfigurationSection("tickets").getKeys(false)) {
                ticketIDs.add(Integer.parseInt(id));
            }
            return ticketIDs;
        }
    }

    /**
     * Keys under "reporters" are parsed with UUID.fromString; with no data the list is empty.
     */
    public List<UUID> getReporterUUIDs(){
        if(mysql)
            return sqlManager.getReporterUUIDs();
        else{
            List<UUID> reporterUUIDs = new ArrayList<>();
            if(getData().getKeys(false).isEmpty())
                return reporterUUIDs;
            if(!getData().getKeys(false).contains("reporters"))
                return reporterUUIDs;
            for(String uuid : getData().getConfigurationSection("reporters").getKeys(false)) {
                reporterUUIDs.add(UUID.fromString(uuid));
            }
            return reporterUUIDs;
        }
    }

    /**
     * Returns the bungee-name keys under "servers" unchanged.
     */
    public List<String> getServerIDs(){
        if(mysql)
            return sqlManager.getServerIDs();
        else{
            List<String> serverIDs = new ArrayList<>();
            if(getData().getKeys(false).isEmpty())
                return serverIDs;
            if(!getData().getKeys(false).contains("servers"))
                return serverIDs;
            for(String id : getData().getConfigurationSection("servers").getKeys(false)) {
                serverIDs.add(id);
            }
            return serverIDs;
        }

    }

    /**
     * The result is one more than the last ID in the list, not a scan for the largest; for
     * example, [1, 2, 5] gives 6 and an empty list gives 1.
     */
    public Integer getavailableID(){
        List<Integer> ids = getTicketIDs();

        Integer id = 1;
        if(ids.size() > 0)
            id = ids.get(ids.size()-1) + 1;
        return id;

    }

    /**
     * The old layout is recognised as a non-empty "tickets" section with no "reporters" section;
     * an empty file or a file without tickets counts as current.
     */
    public Boolean isOutdatedDataStructure(){

        if(mysql)
            return sqlManager.isOutdatedDataStructure();
        else{
            if(getData().getKeys(false).isEmpty())
                return false;
            if(!getData().getKeys(false).contains("tickets"))
                return false;

            if(!getData().getKeys(false).contains("reporters") && !getData().getConfigurationSection("tickets").getKeys(false).isEmpty())
                return true;

            return false;
        }

    }

    /**
     * In YAML mode the old and new layouts both keep tickets under "tickets.<id>", so this reads
     * the IDs the same way getTicketIDs does.
     */
    public List<Integer> getTicketIDsFromOldSystem(){
        if(mysql)
            return sqlManager.getTicketIDsFromOldSystem();
        else{
            List<Integer> ticketIDs = new ArrayList<>();
            if(getData().getKeys(false).isEmpty())
                return ticketIDs;
            if(!getData().getKeys(false).contains("tickets"))
                return ticketIDs;
            for(String id : getData().getConfigurationSection("tickets").getKeys(false)) {
                ticketIDs.add(Integer.parseInt(id));
            }
            return ticketIDs;
        }
    }

    /**
     * Gathers eleven strings in the fixed order that getTicketFromStringList expects, then
     * converts them. It returns null when the ticket is missing or the SQL side returns an empty
     * list.
     */
    public Ticket getTicketFromOldSystem(Integer id){
        List<String> ticketinfo = new ArrayList<>();
        if(mysql)
            ticketinfo = sqlManager.getTicketFromOldSystem(id);
        else{
            if(getData().getKeys(false).isEmpty())
                return null;
            if(!getData().getKeys(false).contains("tickets"))
                return null;
            if(!getData().getConfigurationSection("tickets").getKeys(false).contains(id.toString()))
                return null;

            ConfigurationSection section = getData().getConfigurationSection("tickets."+id);

            ticketinfo.add(id.toString());
            ticketinfo.add(section.getString("uuid"));
            ticketinfo.add(section.getString("name"));
            ticketinfo.add(section.getString("bungee"));
            ticketinfo.add(section.getString("server"));
            ticketinfo.add(section.getString("time"));
            // In the old layout the whole location is one joined string, split later by
            // getStringLocation.
            ticketinfo.add(section.getString("location"));
            ticketinfo.add(section.getString("state"));
            ticketinfo.add(section.getString("message"));
            // Missing comments or notes are added as null so that indices 9 and 10 always exist
            // for the parser.
            ticketinfo.add(section.getKeys(false).contains("comments") ? section.getString("comments"):null);
            ticketinfo.add(section.getKeys(false).contains("notes") ? section.getString("notes"):null);
        }


        return ticketinfo.isEmpty() ? null:getTicketFromStringList(ticketinfo);
    }

    private Ticket getTicketFromStringList(List<String> ticketinfo){
        //Ticket ID - Player uuid - Name - bungee name - server name - date - location(world - x - y - z - yaw - pitch) - state - message - comments - notes
        //0 - 1 - 2 - 3 - 4 - 5 - 6(world - x - y - z - yaw - pitch) - 7 - 8 - 9(commenter - message - commenter - message ...) - 10(noter - message - noter - message ...)
        Integer ticketID = Integer.parseInt(ticketinfo.get(0));
        Reporter reporter = null;
        // Unlike getTicket, a reporter that is not cached is created with the stored name and put
        // directly into the cache map, without calling newReporter.
        if(!ticketinfo.get(1).equalsIgnoreCase("Console")){
            UUID uuid = UUID.fromString(ticketinfo.get(1));
            reporter = pluginManager.reporters.get(uuid);
            if(reporter == null){
                reporter = new Reporter(uuid,ticketinfo.get(2));
                pluginManager.reporters.put(uuid,reporter);
            }
        }

        Server server = pluginManager.servers.get(ticketinfo.get(3));
        if(server == null){
            server = new Server(ticketinfo.get(3),ticketinfo.get(4));
            pluginManager.servers.put(ticketinfo.get(3),server);
        }

        Date time = pluginManager.messageManager.getStringDate(ticketinfo.get(5));
        Location location = getStringLocation(ticketinfo.get(6));
        // String.split treats the configured splitting character as a regular expression; the
        // world name is the first part of the location string.
        String worldName = ticketinfo.get(6).split(getConfig().getString("ticket.splitting_char"))[0];
        TicketState state = TicketState.valueOf(ticketinfo.get(7).toUpperCase());
        String message = ticketinfo.get(8);

        Map<Integer, Comment> comments = new HashMap<Integer, Comment>();
        if(ticketinfo.get(9) != null) {
            String[] commentlist = ticketinfo.get(9).split(getConfig().getString("ticket.splitting_char"));
            // Parts are read in commenter/message pairs while 2*i fits in the array; for example,
            // five parts give i = 1 and 2, using parts 0–1 and 2–3, and the fifth part is ignored.
            // IDs are numbered by pair position, starting at 1.
            for (int i = 1; i * 2 <= commentlist.length; i++) {
                // A message that starts with "%deleted%" marks the comment as deleted, and the
                // marker is removed from the stored text.
                Comment comment = new Comment(i, commentlist[2 * i - 2], commentlist[2 * i - 1].replace("%deleted%", ""), commentlist[2 * i - 1].startsWith("%deleted%"));
                comments.put(i, comment);
            }
        }

        Map<Integer, Note> notes = new HashMap<Integer, Note>();
        if(ticketinfo.get(10) != null) {
            String[] notelist = ticketinfo.get(10).split(getConfig().getString("ticket.splitting_char"));
            for (int i = 1; i * 2 <= notelist.length; i++) {
                // Notes use the same pairing and "%deleted%" marker as comments.
                Note note = new Note(i, notelist[2 * i - 2], notelist[2 * i - 1].replace("%deleted%", ""), notelist[2 * i - 1].startsWith("%deleted%"));
                notes.put(i, note);
            }
        }

        return new Ticket(ticketID, reporter, server, time, location, worldName, state, message, comments, notes);

    }

    /**
     * With fewer than four parts, it falls back to the origin of the first loaded world. A missing
     * yaw or pitch defaults to 0; for example, parts world, 10, 64, -5 give yaw 0 and pitch 0.
     */
    private Location getStringLocation(String loc){
        String[] locData = loc.split(getConfig().getString("ticket.splitting_char"));
        if(locData.length < 4)
            return new Location(Bukkit.getWorlds().get(0),0,0,0,0,0);

        return new Location(Bukkit.getWorld(locData[0]),Float.parseFloat(locData[1]),Float.parseFloat(locData[2]),Float.parseFloat(locData[3]),(locData.length < 5 ? 0:Float.parseFloat(locData[4])),(locData.length < 6 ? 0:Float.parseFloat(locData[5])));
    }

    /**
     * In YAML mode every top-level key is removed, not only the three sections that deleteData
     * clears, and the emptied file is then saved.
     */
    public void deleteOldData(){
        if(!mysql){
            if(getData().getKeys(false).isEmpty())
                return;

            for(String key : getData().getKeys(false)){
                getData().set(key,null);
            }

            saveData();
        }else sqlManager.deleteOldData();
    }
}
