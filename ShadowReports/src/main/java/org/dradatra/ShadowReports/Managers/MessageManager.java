/*
 * Builds and sends the plugin's chat text for tickets, taking templates from the messages and
 * config files held by the shared PluginManager. load caches a coloured prefix, header, footer,
 * console header and footer, and the splitting text. The constructor calls it, so later changes to
 * those files show only after load runs again. placeHolders fills %...% tokens from the player,
 * the ticket, the config and the open-ticket count, and placeHoldersConfirmMessage adds comment
 * and note tokens before delegating to it. colorFormat turns hex and '&' codes into chat colours.
 * The send methods combine these into TextComponents with optional hover text and click actions
 * and deliver them to one player or to the console.
 */
package org.dradatra.ShadowReports.Managers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Ticket;

public class MessageManager {

    /**
     * Shared plugin hub. Its dataManager supplies the messages and config files, openTickets feeds
     * %open_tickets%, and versionNumber gates hex colours in colorFormat.
     */
    private final PluginManager pluginManager;

    /**
     * Matches '#' followed by exactly six hex digits, such as "#ff8800", in either letter case.
     */
    private final Pattern patternHex = Pattern.compile("#[a-fA-F0-9]{6}");

    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11, so month 0 gives "Jan".
     */
    private final String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov",
            "Dec" };

    /**
     * Config text from ticket.splitting_char. It is put in place of %aaaaa% in comment lines, note
     * lines and confirmations, and is not colour-translated.
     */
    private String split;

    /**
     * The prefix, header and footer are stored with '&' codes already translated. placeHolders
     * inserts them as they are, and only getters read the console variants.
     */
    private String prefix;

    private String header;

    private String footer;

    private String header_console;

    private String footer_console;

    /**
     * load runs at once, so pluginManager.dataManager must already be usable when this object is
     * built.
     */
    public MessageManager(final PluginManager pluginManager) {
        this.pluginManager = pluginManager;
        this.load();
    }

    /**
     * Re-reads every cached string. Calling it again picks up edited message or config files
     * without creating a new manager.
     */
    public void load() {
        this.prefix = ChatColor
                .translateAlternateColorCodes('&', pluginManager.dataManager.getMessages().getString("prefix"));
        this.header = ChatColor
                .translateAlternateColorCodes('&', pluginManager.dataManager.getMessages().getString("header"));
        this.footer = ChatColor
                .translateAlternateColorCodes('&', pluginManager.dataManager.getMessages().getString("footer"));
        this.header_console = ChatColor
                .translateAlternateColorCodes('&', pluginManager.dataManager.getMessages().getString("header_console"));
        this.footer_console = ChatColor
                .translateAlternateColorCodes('&', pluginManager.dataManager.getMessages().getString("footer_console"));

        this.split = pluginManager.dataManager.getConfig().getString("ticket.splitting_char");
    }

    /**
     * Looks up the template by its key in the messages file. A null receiver sends it to the
     * console, as in message.
     */
    public void messageFromFile(final Player player, final Player receiver, final Ticket ticket, final String path) {
        this.message(player, receiver, ticket, pluginManager.dataManager.getMessages().getString(path));
    }

    /**
     * Colours are translated before placeholders are filled. Colour codes inside substituted
     * values, such as a display name, are therefore not translated here, while the cached prefix,
     * header and footer were already coloured by load.
     */
    public void message(final Player player, final Player receiver, final Ticket ticket, String msg) {

        msg = this.colorFormat(msg);

        if (receiver != null)
            receiver.sendMessage(this.placeHolders(player, ticket, msg));
        else
            Bukkit.getConsoleSender().sendMessage(this.placeHolders(player, ticket, msg));
    }

    /**
     * Each token is tested with contains and then replaced with String.replace, which swaps every
     * occurrence. General tokens come first and ticket tokens only when ticket is non-null, so
     * with a null ticket any ticket token stays as literal text. A value inserted earlier can
     * carry tokens that later steps fill. For example, a prefix holding %ticket_id% is resolved
     * too, because the prefix goes in before the ticket block.
     */
    public String placeHolders(final Player player, final Ticket ticket, String message) {

        // A null player stands for the console, so both player tokens become "Console".
        if (message.contains("%player%"))
            message = message.replace("%player%", player == null ? "Console" : player.getDisplayName());

        if (message.contains("%username%"))
            message = message.replace("%username%", player == null ? "Console" : player.getName());

        if (message.contains("%prefix%"))
            message = message.replace("%prefix%", this.prefix);

        if (message.contains("%header%"))
            message = message.replace("%header%", this.header);

        if (message.contains("%footer%"))
            message = message.replace("%footer%", this.footer);

        if (message.contains("%language%"))
            message = message.replace("%language%", pluginManager.dataManager.getConfig().getString("language"));

        // Config integers are appended to "" to make text, so a value of 3 becomes "3".
        if (message.contains("%minimum_length%"))
            message = message.replace("%minimum_length%",
                    pluginManager.dataManager.getConfig().getInt("ticket.minimum_words") + "");

        if (message.contains("%maximum_amount%"))
            message = message.replace("%maximum_amount%", pluginManager.dataManager.getConfig().getInt(
                    "ticket.max") + "");

        // The number of entries in openTickets at the moment of the call.
        if (message.contains("%open_tickets%"))
            message = message.replace("%open_tickets%", pluginManager.openTickets.size() + "");

        if (ticket != null) {

            if (message.contains("%ticket_id%"))
                message = message.replace("%ticket_id%", ticket.getID().toString());

            if (message.contains("%ticket_player%"))
                message = message.replace("%ticket_player%",
                        ticket.getReporter() == null ? "Console" : ticket.getReporter().getName());

            // The reporter's name gets the config colour player.online if an online player has
            // exactly that name (case-sensitive equals), and player.offline otherwise. For
            // example, an online "Steve" gives the online colour followed by "Steve". "Console"
            // always gets the offline colour because the online search is skipped.
            if (message.contains("%ticket_player_colored%")){
                String name = ticket.getReporter() == null ? "Console" : ticket.getReporter().getName();
                String color = pluginManager.dataManager.getConfig().getString("player.offline");
                if (!name.equals("Console"))
                    for (Player p : Bukkit.getOnlinePlayers())
                        if (p.getName().equals(name)) {
                            color = pluginManager.dataManager.getConfig().getString("player.online");
                            break;
                        }
                message = message.replace("%ticket_player_colored%", color + name);
            }

            if (message.contains("%ticket_server%"))
                message = message.replace("%ticket_server%", ticket.getServer().getServerName());

            // The test uses the prefix "%ticket_time" with no closing '%', so this one block
            // covers every time token, including %ticket_timeago% and %ticket_timezone%. The
            // timezone is set before setTime, so the calendar fields are read in the configured
            // zone.
            if (message.contains("%ticket_time")) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone(pluginManager.dataManager.getConfig().getString("ticket.timezone")));
                calendar.setTime(ticket.getTime());
                // Seconds and minutes are padded to two digits, so 7 becomes "07". Hours and day
                // of month are not, so 09:05 shows as "9" for the hour.
                if (message.contains("%ticket_time_s%"))
                    message = message.replace("%ticket_time_s%",
                            (calendar.get(Calendar.SECOND) < 10 ? "0" + calendar.get(Calendar.SECOND)
                                    : calendar.get(Calendar.SECOND)) + "");
                if (message.contains("%ticket_time_m%"))
                    message = message.replace("%ticket_time_m%",
                            (calendar.get(Calendar.MINUTE) < 10 ? "0" + calendar.get(Calendar.MINUTE)
                                    : calendar.get(Calendar.MINUTE)) + "");
                if (message.contains("%ticket_time_h%"))
                    message = message.replace("%ticket_time_h%", calendar.get(Calendar.HOUR_OF_DAY) + "");
                if (message.contains("%ticket_time_d%"))
                    message = message.replace("%ticket_time_d%", calendar.get(Calendar.DAY_OF_MONTH) + "");
                if (message.contains("%ticket_time_mo%"))
                    message = message.replace("%ticket_time_mo%", months[calendar.get(Calendar.MONTH)]);
                if (message.contains("%ticket_time_y%"))
                    message = message.replace("%ticket_time_y%", calendar.get(Calendar.YEAR) + "");
                // Elapsed time is now minus the ticket time in epoch milliseconds, so the timezone
                // has no effect on it. Only the largest non-zero unit is shown. For example,
                // 90,061,000 ms is 1 day 1 h 1 min 1 s, which gives "1 days ago". Years are whole
                // days divided by 365 and days wrap modulo 365, so 400 days gives "1 years ago".
                // Anything under a second gives "0 s ago".
                if (message.contains("%ticket_timeago%")) {
                    calendar.setTime(ticket.getTime());
                    long dt = Calendar.getInstance().getTime().getTime() - calendar.getTimeInMillis();
                    long dt_s = TimeUnit.MILLISECONDS.toSeconds(dt) % 60;
                    long dt_m = TimeUnit.MILLISECONDS.toMinutes(dt) % 60;
                    long dt_h = TimeUnit.MILLISECONDS.toHours(dt) % 24;
                    long dt_d = TimeUnit.MILLISECONDS.toDays(dt) % 365;
                    long dt_y = TimeUnit.MILLISECONDS.toDays(dt) / 365;
                    String time;
                    if (dt_y != 0)
                        time = dt_y + " years ago";
                    else if (dt_d != 0)
                        time = dt_d + " days ago";
                    else if (dt_h != 0)
                        time = dt_h + " hours ago";
                    else if (dt_m != 0)
                        time = dt_m + " min ago";
                    else
                        time = dt_s + " s ago";
                    message = message.replace("%ticket_timeago%", time);
                }
                if (message.contains("%ticket_timezone%"))
                    message = message.replace("%ticket_timezone%",
                            pluginManager.dataManager.getConfig().getString("ticket.timezone"));
            }

            // The same open-prefix test lets a single block serve every location token. The world
            // name comes from the ticket rather than from loc.
            if (message.contains("%ticket_location")) {
                Location loc = ticket.getLocation();
                if (message.contains("%ticket_location_world%"))
                    message = message.replace("%ticket_location_world%", ticket.getWorldName());
                // Block coordinates are the whole-number block positions. Yaw and pitch are floats
                // appended as they are, such as "90.0".
                if (message.contains("%ticket_location_x%"))
                    message = message.replace("%ticket_location_x%", loc.getBlockX() + "");
                if (message.contains("%ticket_location_y%"))
                    message = message.replace("%ticket_location_y%", loc.getBlockY() + "");
                if (message.contains("%ticket_location_z%"))
                    message = message.replace("%ticket_location_z%", loc.getBlockZ() + "");
                if (message.contains("%ticket_location_yaw%"))
                    message = message.replace("%ticket_location_yaw%", loc.getYaw() + "");
                if (message.contains("%ticket_location_pitch%"))
                    message = message.replace("%ticket_location_pitch%", loc.getPitch() + "");
            }

            // The text is the lowercased enum name. For open, closed and report, the matching
            // config state.* string is put in front of it, so OPEN becomes the state.open value
            // followed by "open". Any other state is left as the plain lowercase name.
            if (message.contains("%ticket_state%")) {
                String state = ticket.getState().name().toLowerCase();
                switch (state) {
                    case "open":
                        state = pluginManager.dataManager.getConfig().getString("state.open") + state;
                        break;
                    case "closed":
                        state = pluginManager.dataManager.getConfig().getString("state.closed") + state;
                        break;
                    case "report":
                        state = pluginManager.dataManager.getConfig().getString("state.report") + state;
                        break;
                }
                message = message.replace("%ticket_state%", state);
            }

            // JSONObject.escape adds backslash escapes to characters such as quotes, backslashes
            // and control characters before the text is inserted.
            if (message.contains("%ticket_message%"))
                message = message.replace("%ticket_message%",
                        JSONObject.escape(ticket.getMessage()));

            // Starts from the config title, or from "" when it is missing. Each visible comment is
            // then appended on a new line. With no comments at all, the messages entry
            // no_comments_yet is appended instead.
            if (message.contains("%ticket_comments%")) {
                String comment_string = pluginManager.dataManager.getConfig().getString("ticket_comments.title"); // In case there's nothing there in the file
                if (comment_string == null)
                    comment_string = "";
                if (!ticket.getComments().isEmpty()) {
                    Map<Integer, Comment> comments = ticket.getComments();
                    for (final Comment comment : comments.values()) {
                        // Deleted comments use text_deleted for the console or for holders of
                        // shadowreports.admin.readdeleted, and give null otherwise, which hides
                        // them. Live comments use text_staff for the console or for
                        // shadowreports.staff, and text_player for everyone else.
                        String msg = comment.isDeleted() ? player == null
                                ? pluginManager.dataManager.getConfig().getString("ticket_comments.text_deleted")
                                : player.hasPermission("shadowreports.admin.readdeleted")
                                ? pluginManager.dataManager.getConfig().getString("ticket_comments.text_deleted")
                                : null
                                : player == null ? pluginManager.dataManager.getConfig().getString("ticket_comments.text_staff")
                                : player.hasPermission("shadowreports.staff")
                                ? pluginManager.dataManager.getConfig().getString("ticket_comments.text_staff")
                                : pluginManager.dataManager.getConfig().getString("ticket_comments.text_player");
                        if (msg != null) {
                            if (msg.contains("%ticket_comment_id%"))
                                msg = msg.replace("%ticket_comment_id%", comment.getID() + "");
                            if (msg.contains("%ticket_comment_sender%"))
                                msg = msg.replace("%ticket_comment_sender%", comment.getCommenter());
                            if (msg.contains("%ticket_comment_message%"))
                                msg = msg.replace("%ticket_comment_message%",
                                        JSONObject.escape(comment.getMessage()));
                            // The comment's own fields are filled before %aaaaa%, and the rest of
                            // the template is left for nothing else in this method.
                            if (msg.contains("%aaaaa%"))
                                msg = msg.replace("%aaaaa%", this.split);
                            // Comments come in the iteration order of the map's values. Skipped
                            // deleted comments add no line at all.
                            comment_string += "\n" + msg;
                        }
                    }
                } else
                    comment_string += "\n" + pluginManager.dataManager.getMessages().getString("no_comments_yet");
                message = message.replace("%ticket_comments%", comment_string);
            }

            // Unlike comments, the title is added only when at least one note exists. With no
            // notes, the token becomes an empty string.
            if (message.contains("%ticket_notes%")) {
                String note_string = "";
                if (!ticket.getNotes().isEmpty()) {
                    note_string = pluginManager.dataManager.getConfig().getString("ticket_notes.title"); // In case there's nothing there in the file
                    if (note_string == null)
                        note_string = "";
                    Map<Integer, Note> notes = ticket.getNotes();
                    for (final Note note : notes.values()) {
                        // Deleted notes follow the same console-or-readdeleted rule as comments.
                        // Live notes always use ticket_notes.text, whatever the viewer's
                        // permissions.
                        String msg = note.isDeleted() ?
                                player == null ? pluginManager.dataManager.getConfig().getString("ticket_notes.text_deleted") :
                                        player.hasPermission("shadowreports.admin.readdeleted") ?
                                                pluginManager.dataManager.getConfig().getString("ticket_notes.text_deleted"):
                                                null
                                : pluginManager.dataManager.getConfig().getString("ticket_notes.text");
                        if (msg != null) {
                            if (msg.contains("%ticket_note_id%"))
                                msg = msg.replace("%ticket_note_id%", note.getID() + "");
                            if (msg.contains("%ticket_note_sender%"))
                                msg = msg.replace("%ticket_note_sender%", note.getNoter());
                            if (msg.contains("%ticket_note_message%"))
                                msg = msg.replace("%ticket_note_message%", JSONObject.escape(note.getMessage()));
                            if (msg.contains("%aaaaa%"))
                                msg = msg.replace("%aaaaa%", this.split);
                            note_string += "\n" + msg;
                        }
                    }
                }
                message = message.replace("%ticket_notes%", note_string);
            }
        }
        return message;
    }

    /**
     * The same id, sender and message fill both the comment and the note tokens, so one method
     * serves both confirmations. The order matters: %ticket_deletingcomment% and
     * %ticket_deletingnote% insert raw config templates first, and the replacements after them
     * then fill the tokens those templates contain.
     */
    public String placeHoldersConfirmMessage(String msg, final Player player, final Ticket ticket, final Integer id, final String sender, final String message, final String command){

        if (msg.contains("%ticket_deletingcomment%"))
            msg = msg.replace("%ticket_deletingcomment%",
                    pluginManager.dataManager.getConfig().getString("ticket_comments.text_staff"));

        if (msg.contains("%ticket_comment_id%"))
            msg = msg.replace("%ticket_comment_id%", id + "");

        if (msg.contains("%ticket_comment_sender%"))
            msg = msg.replace("%ticket_comment_sender%", sender);

        // A leading "%deleted%" marker is removed before escaping. replace drops every occurrence
        // of it, so "%deleted%hi" becomes "hi".
        if (msg.contains("%ticket_comment_message%"))
            msg = msg.replace("%ticket_comment_message%",
                    JSONObject.escape(message.startsWith("%deleted%") ? message.replace("%deleted%", "") : message));

        if (msg.contains("%ticket_deletingnote%"))
            msg = msg.replace("%ticket_deletingnote%",
                    pluginManager.dataManager.getConfig().getString("ticket_notes.text"));

        if (msg.contains("%ticket_note_id%"))
            msg = msg.replace("%ticket_note_id%", id + "");

        if (msg.contains("%ticket_note_sender%"))
            msg = msg.replace("%ticket_note_sender%", sender);

        if (msg.contains("%ticket_note_message%"))
            msg = msg.replace("%ticket_note_message%",
                    JSONObject.escape(message.startsWith("%deleted%") ? message.replace("%deleted%", "") : message));

        if (msg.contains("%confirm_command%"))
            msg = msg.replace("%confirm_command%", command);

        // %aaaaa% is handled after the inserted templates, so copies of it that they bring in are
        // filled as well.
        if (msg.contains("%aaaaa%"))
            msg = msg.replace("%aaaaa%", split);

        // Any general or ticket tokens still in the text are then filled by placeHolders.
        return this.placeHolders(player, ticket, msg);
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getHeader() {
        return this.header;
    }

    public String getFooter() {
        return this.footer;
    }

    public String getHeaderConsole() {
        return this.header_console;
    }

    public String getFooterConsole() {
        return this.footer_console;
    }

    public String getSplit() { return this.split; }

    /**
     * Accepts an optional leading '-' followed by at least one digit, within the range of an int.
     */
    public boolean isInt(String value) {
        if (value == null)
            return false;
        if (value.length() == 0)
            return false;

        int i = 0;

        // A lone "-" has no digits and is rejected.
        if (value.charAt(0) == '-') {
            if (value.length() == 1)
                return false;

            i = 1;
        }

        for (; i < value.length(); i++) {
            char c = value.charAt(i);
            // '/' sits just before '0' and ':' just after '9', so this test rejects every
            // character outside '0' to '9'.
            if (c <= '/' || c >= ':')
                return false;
        }

        // A digit string too long for an int would make Integer.parseInt throw.
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }

    /**
     * Formats as month/day/year and 24-hour time in the configured ticket timezone. getStringDate
     * reads the same pattern in the same zone, so a value written here parses back to the same
     * second.
     */
    public String getDateString(Date date) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone(pluginManager.dataManager.getConfig().getString("ticket.timezone")));
        return df.format(date);
    }

    /**
     * Returns null after printing the stack trace when the text does not fit the pattern, so
     * callers must handle null.
     */
    public Date getStringDate(String date) {
        DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone(pluginManager.dataManager.getConfig().getString("ticket.timezone")));
        try {
            return df.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hex codes are converted only when versionNumber is at least 116. Below that, text such as
     * "#ff0000" stays literal, and only '&' codes are translated.
     */
    public String colorFormat(String msg){
        if (pluginManager.versionNumber >= 116) {
            Matcher match = patternHex.matcher(msg);
            while (match.find()) {
                // Every occurrence of the found code is replaced through ChatColor.of. The matcher
                // is then rebuilt because the string has changed and the old positions no longer
                // apply. The loop ends because the replaced text no longer contains '#' followed
                // by six hex digits.
                String color = msg.substring(match.start(), match.end());
                msg = msg.replace(color, ChatColor.of(color) + "");
                match = patternHex.matcher(msg);
            }
        }
        msg = ChatColor.translateAlternateColorCodes('&', msg);
        return msg;
    }

    /**
     * shadowreports.staff chooses between the *_staff and *_player config keys. Here placeholders
     * are filled before colours are translated, unlike in message. Hover text is attached only
     * when its configured text is non-empty, and the click command has its placeholders filled but
     * gets no colour codes.
     */
    public void sendTicketMessage(final Player player, final Ticket ticket){
        TextComponent text = new TextComponent();
        if (player.hasPermission("shadowreports.staff")){
            text.setText(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_chat.text_staff"))));
            if (!pluginManager.dataManager.getConfig().getString("hovertext_in_chat.text_staff").equals("")){
                Content content = new Text(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("hovertext_in_chat.text_staff"))));
                text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
            }
            if (!pluginManager.dataManager.getConfig().getString("clickevent_in_chat.command_staff").equals(""))
                text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("clickevent_in_chat.command_staff"))));
        }
        else{
            text.setText(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_chat.text_player"))));
            if (!pluginManager.dataManager.getConfig().getString("hovertext_in_chat.text_player").equals("")){
                Content content = new Text(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("hovertext_in_chat.text_player"))));
                text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
            }
            if (!pluginManager.dataManager.getConfig().getString("clickevent_in_chat.command_player").equals(""))
                text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("clickevent_in_chat.command_player"))));
        }
        player.spigot().sendMessage(text);
    }

    /**
     * The comment flag picks the comment or the note keys from the messages file, and it must be
     * non-null because it is unboxed. The hover text passes only through placeHolders, so
     * confirmation tokens are not filled in it. SUGGEST_COMMAND puts the command into the player's
     * chat box for them to send, rather than running it.
     */
    public void sendConfirmMessage(final Player player, final Ticket ticket, final Integer id, final String sender, final String message, final String command, final Boolean comment){
        TextComponent text = new TextComponent();
        if (comment){
            text.setText(this.colorFormat(this.placeHoldersConfirmMessage(
                    pluginManager.dataManager.getMessages().getString("comment_deletion_confirmation"),
                    player, ticket, id, sender, message, command)));
            Content content = new Text(this.colorFormat(this.placeHolders(
                    player, ticket, pluginManager.dataManager.getMessages().getString("comment_deletion_hovermessage"))));
            text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
            text.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command));
        }
        else{
            text.setText(this.colorFormat(this.placeHoldersConfirmMessage(
                    pluginManager.dataManager.getMessages().getString("note_deletion_confirmation"),
                    player, ticket, id, sender, message, command)));
            Content content = new Text(this.colorFormat(this.placeHolders(
                    player, ticket, pluginManager.dataManager.getMessages().getString("note_deletion_hovermessage"))));
            text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
            text.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command));
        }
        player.spigot().sendMessage(text);
    }

    /**
     * With path true messageloc is a key of the messages file, with false the text itself. The
     * command is run exactly as given, with no placeholders filled.
     */
    public void sendClickableMessage(final Player player, final Ticket ticket, final Boolean path, final String messageloc, final String hoverloc, final String command){
        TextComponent text = new TextComponent();
        text.setText(this.colorFormat(this.placeHolders(player, ticket, path ? pluginManager.dataManager.getMessages().getString(messageloc) : messageloc)));
        // The hover text is always looked up as a messages key, whatever path says.
        Content content = new Text(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString(hoverloc))));
        text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
        text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));
        player.spigot().sendMessage(text);
    }

    /**
     * Works like sendTicketMessage with the readlist keys. Only the main text is cut to
     * ticket_in_readlist.max_length by limitLength, while hover and click text keep their full
     * length.
     */
    public void sendTicketReadListMessage(final Player player, final Ticket ticket){
        TextComponent text = new TextComponent();
        if (player.hasPermission("shadowreports.staff")){
            text.setText(this.limitLength(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_readlist.text_staff"))),
                    pluginManager.dataManager.getConfig().getInt("ticket_in_readlist.max_length")));
            if (!pluginManager.dataManager.getConfig().getString("hovertext_in_readlist.text_staff").equals("")){
                Content content = new Text(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("hovertext_in_readlist.text_staff"))));
                text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
            }
            if (!pluginManager.dataManager.getConfig().getString("clickevent_in_readlist.command_staff").equals(""))
                text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("clickevent_in_readlist.command_staff"))));
        }
        else{
            text.setText(this.limitLength(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_readlist.text_player"))),
                    pluginManager.dataManager.getConfig().getInt("ticket_in_readlist.max_length")));
            if (!pluginManager.dataManager.getConfig().getString("hovertext_in_readlist.text_player").equals("")){
                Content content = new Text(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("hovertext_in_readlist.text_player"))));
                text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
            }
            if (!pluginManager.dataManager.getConfig().getString("clickevent_in_readlist.command_player").equals(""))
                text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("clickevent_in_readlist.command_player"))));
        }
        player.spigot().sendMessage(text);
    }

    /**
     * Works like sendTicketReadListMessage, but uses the ticket_in_list keys and the
     * ticket_in_list.max_length limit.
     */
    public void sendTicketListMessage(final Player player, final Ticket ticket){
        TextComponent text = new TextComponent();
        if (player.hasPermission("shadowreports.staff")){
            text.setText(this.limitLength(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_list.text_staff"))),
                    pluginManager.dataManager.getConfig().getInt("ticket_in_list.max_length")));
            if (!pluginManager.dataManager.getConfig().getString("hovertext_in_list.text_staff").equals("")){
                Content content = new Text(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("hovertext_in_list.text_staff"))));
                text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
            }
            if (!pluginManager.dataManager.getConfig().getString("clickevent_in_list.command_staff").equals(""))
                text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("clickevent_in_list.command_staff"))));
        }
        else{
            text.setText(this.limitLength(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_list.text_player"))),
                    pluginManager.dataManager.getConfig().getInt("ticket_in_list.max_length")));
            if (!pluginManager.dataManager.getConfig().getString("hovertext_in_list.text_player").equals("")){
                Content content = new Text(this.colorFormat(this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("hovertext_in_list.text_player"))));
                text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
            }
            if (!pluginManager.dataManager.getConfig().getString("clickevent_in_list.command_player").equals(""))
                text.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, this.placeHolders(player, ticket, pluginManager.dataManager.getConfig().getString("clickevent_in_list.command_player"))));
        }
        player.spigot().sendMessage(text);
    }

    /**
     * A previous or next value of -1 means that page does not exist. It then shows as "x", uses
     * the invalid colour and invalid hover text, and gets no click event. Clicking appends the
     * page number to cmd, so cmd "/tickets list " with next 3 runs "/tickets list 3".
     */
    public void sendListMenu(final Player player, final String cmd, final int previous, final int page, final int next){
        String msg = pluginManager.dataManager.getConfig().getString("menu_in_list.text_menu");
        if (msg.contains("%page%"))
            msg = msg.replace("%page%", page + "");
        if (msg.contains("%page_previous%"))
            msg = msg.replace("%page_previous%", previous == -1 ? "x" : previous + "");
        if (msg.contains("%page_next%"))
            msg = msg.replace("%page_next%", (next == -1 ? "x" : next + ""));

        TextComponent page_down = new TextComponent();
        // The button label has its own colours stripped, so its colour comes only from
        // color_page_exists or color_page_invalid.
        page_down.setText(this.colorFormat(this.placeHolders(player, null,
                pluginManager.dataManager.getConfig().getString(previous == -1 ? "menu_in_list.color_page_invalid"
                        : "menu_in_list.color_page_exists")+
                        ChatColor.stripColor(pluginManager.dataManager.getConfig().getString("menu_in_list.text_page_down")))));
        if (previous == -1 && !pluginManager.dataManager.getConfig().getString("menu_in_list.hovertext_page_down_invalid").equals("")){
            Content content = new Text(this.colorFormat(this.placeHolders(player, null, pluginManager.dataManager.getConfig().getString("menu_in_list.hovertext_page_down_invalid"))));
            page_down.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
        }
        else if (previous != -1 && !pluginManager.dataManager.getConfig().getString("menu_in_list.hovertext_page_down").equals("")){
            Content content = new Text(this.colorFormat(this.placeHolders(player, null, pluginManager.dataManager.getConfig().getString("menu_in_list.hovertext_page_down"))));
            page_down.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
        }
        if (previous != -1)
            page_down.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd + previous));

        TextComponent page_up = new TextComponent();
        page_up.setText(this.colorFormat(this.placeHolders(player, null,
                pluginManager.dataManager.getConfig().getString(next == -1 ? "menu_in_list.color_page_invalid"
                        : "menu_in_list.color_page_exists") +
                        ChatColor.stripColor(pluginManager.dataManager.getConfig().getString("menu_in_list.text_page_up")))));
        if (next == -1 && !pluginManager.dataManager.getConfig().getString("menu_in_list.hovertext_page_up_invalid").equals("")){
            Content content = new Text(this.colorFormat(this.placeHolders(player, null, pluginManager.dataManager.getConfig().getString("menu_in_list.hovertext_page_up_invalid"))));
            page_up.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
        }
        else if (next != -1 && !pluginManager.dataManager.getConfig().getString("menu_in_list.hovertext_page_up").equals("")){
            Content content = new Text(this.colorFormat(this.placeHolders(player, null, pluginManager.dataManager.getConfig().getString("menu_in_list.hovertext_page_up"))));
            page_up.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, content));
        }
        if (next != -1)
            page_up.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd + next));

        TextComponent text = new TextComponent();
        // A limit of -1 keeps trailing empty pieces, so a token at the very end still produces its
        // button. For example, "%page_down% Page 2 %page_up%" becomes "", then page_down, then "
        // Page 2 ", then page_up, then "". Each text piece is coloured and filled on its own, and
        // a token that appears twice adds the same button component twice.
        String[] page_down_split = msg.split("%page_down%", -1);
        for (int d = 0; d < page_down_split.length; d++){
            if (d > 0)
                text.addExtra(page_down);
            String[] page_up_split = page_down_split[d].split("%page_up%", -1);
            for (int u = 0; u < page_up_split.length; u++){
                if (u > 0)
                    text.addExtra(page_up);
                TextComponent temp = new TextComponent();
                temp.setText(this.colorFormat(this.placeHolders(player, null, page_up_split[u])));
                text.addExtra(temp);
            }
        }
        player.spigot().sendMessage(text);
    }

    /**
     * Visible length is measured after stripColor. Text no longer than length comes back
     * unchanged, colours included. Otherwise the first length visible characters are kept,
     * together with their colour codes, and "..." is appended. A length of 0 turns any non-empty
     * text into just "...".
     */
    public String limitLength(String msg, Integer length){
        String text = ChatColor.stripColor(msg);
        if (text.length() > length){
            text = text.substring(0, length);
            Integer end_index = 0;
            // Walk the visible characters through the colored message to find where to cut,
            // stepping over colour codes so a letter or digit in a code is not taken for text
            for (int i = 0; i < length; i++) {
                while (msg.charAt(end_index) == ChatColor.COLOR_CHAR) end_index += 2;
                // For example, "§aHello" with length 3 keeps "Hel". The first step skips "§a" and
                // finds 'H' at index 2, and end_index reaches 5, which gives "§aHel...".
                end_index = msg.indexOf(text.charAt(i), end_index) + 1;
            }
            msg = msg.substring(0, end_index) + "...";
            return msg;
        }
        return msg;
    }
}
