/*
 * A repeating task that on each run watches the data connection, then holds back while data is
 * flagged outdated, then triggers periodic reloads, dispatches queued player commands and sends
 * staff and reporter reminders. Each feature counts runs in its own counter and fires when the
 * counter reaches an interval read from config by load(), so timings are measured in runs of this
 * task. A lost connection or outdated data ends the run early, so nothing after those checks
 * happens until they clear.
 */
package org.dradatra.ShadowReports.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.Objects.Ticket;

public class ReminderTask extends BukkitRunnable {
    private final PluginManager pluginManager;
    /**
     * Intervals in runs; synchtime is -1 when synchronising is disabled, and a reconnecttime below
     * 0 turns off reconnect attempts.
     */
    private Integer announcetime;
    private Integer reporttime;
    private Integer synchtime;
    private Integer reconnecttime;
    private int timerA = 0;
    private int timerR = 0;
    public int reconnect = 0;
    public int outdated = 0;
    public int synch = 0;
    private boolean connected = false;
    /**
     * Command queue: players gives the order, command holds each player's command, and timeIn
     * counts how many runs the entry has waited; addPlayer fills all three.
     */
    private List<String> players = new ArrayList<>();
    private Map<String, String> command = new HashMap<>();
    private Map<String, Integer> timeIn = new HashMap<>();
    /**
     * Ticket IDs whose next close reminder is skipped; each skip consumes one occurrence.
     */
    public List<Integer> excempt_ids = new ArrayList<>();

    /**
     * Reminder task class.
     * @param pluginManager
     */
    public ReminderTask(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
        load();
    }

    /**
     * Called by the constructor as well; rereading config also empties the command queue, so
     * pending commands are dropped, and connected is reset to the current connection state.
     */
    public void load() {
        this.announcetime = pluginManager.dataManager.getConfig().getInt("ticket.remind_delay");
        this.reporttime = pluginManager.dataManager.getConfig().getInt("ticket.report_delay");
        this.synchtime = pluginManager.dataManager.getConfig().getBoolean("synchronising.enabled") ? pluginManager.dataManager.getConfig().getInt("synchronising.synch_timer") : -1;
        this.reconnecttime = pluginManager.dataManager.getConfig().getInt("reconnect_timer");
        this.players.clear();
        this.command.clear();
        this.timeIn.clear();
        this.connected = pluginManager.dataManager.isConnected();
    }

    public void run() {
        if(!pluginManager.dataManager.isConnected()) {
            // On the run that first sees the connection lost, connect is called at once, before
            // the interval-based retries.
            if(connected) {
                connected = false;
                pluginManager.dataManager.connect(null);
            }
            if(reconnecttime < 0) return;
            // Starting from a zero counter with reconnecttime 3, the first retry comes on the 4th
            // disconnected run and then every 3rd run, because the counter is reset to 0 and then
            // incremented.
            if(reconnect >= reconnecttime) {
                reconnect = 0;
                pluginManager.dataManager.reload();
                pluginManager.dataManager.loadSQLInfo();
                pluginManager.dataManager.connect(null);
            }
            reconnect++;
            return;
        } else {
            if(!connected) connected = true;
        }
        // A null dataOutdated stops the run just like true, but without warnings or counting.
        if(pluginManager.dataOutdated == null) return;
        if(pluginManager.dataOutdated) {
            // Starting from a zero counter, staff and console are warned on the 301st outdated run
            // and every 300 runs after that.
            if(outdated >= 300) {
                outdated = 0;
                Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.getHeaderConsole() + "&7\n" + pluginManager.dataManager.getMessages().getString("data_outdated") + "&7\n" + pluginManager.messageManager.getFooterConsole()));
                for(Player p : Bukkit.getOnlinePlayers()) if(p.hasPermission("shadowreports.staff")) {
                    pluginManager.messageManager.message(null, p, null, pluginManager.messageManager.getHeader());
                    pluginManager.messageManager.messageFromFile(null, p, null, "data_outdated");
                    pluginManager.messageManager.message(null, p, null, pluginManager.messageManager.getFooter());
                }
            }
            outdated++;
            return;
        }
        if(synchtime > 0) {
            if (synch >= synchtime) {
                // Once synch reaches synchtime, loadData is called on runs where
                // pluginManager.loaded is true; this block raises synch by one per run.
                if(pluginManager.loaded) pluginManager.loadData(null);
            }
            synch++;
        }
        if(!players.isEmpty()) {
            // Iterates a copy because entries are removed from players inside the loop.
            for(String player : new ArrayList<>(players)) {
                if(!command.containsKey(player)) {
                    players.remove(player);
                    continue;
                }
                if(!timeIn.containsKey(player)) {
                    timeIn.put(player, 1);
                    continue;
                }
                // A command queued by addPlayer starts at 0, is bumped to 1 on the next run and
                // dispatched on the run after; if the player is offline by then, the entry is
                // still removed.
                if(timeIn.get(player) >= 1) {
                    Player p = Bukkit.getPlayer(player);
                    if(p != null) Bukkit.dispatchCommand(p, command.get(player));
                    removePlayer(player);
                    // At most one queued command is dispatched per run.
                    break;
                } else {
                    timeIn.put(player, timeIn.get(player) + 1);
                }
            }
        }
        // A non-positive remind delay ends the run here, which also stops the close reminders
        // below.
        if(announcetime <= 0) return;
        timerA += 1;
        if(timerA >= announcetime) {
            timerA = 0;
            if(!pluginManager.openTickets.isEmpty()) {
                for(Player p : Bukkit.getOnlinePlayers()) if(p.hasPermission("shadowreports.staff")) pluginManager.messageManager.sendClickableMessage(p, null, true, "ticket_reminder", "ticket_reminder_hovertext", "/shadowreports:ticket read");
            }
        }
        timerR += 1;
        // Every reporttime runs, each online player gets one clickable message per ticket in
        // reportTickets that they reported.
        if(timerR >= reporttime) {
            timerR = 0;
            for(Player p : Bukkit.getOnlinePlayers()) {
                List<Integer> IDs = new ArrayList<>();
                for(Integer id : pluginManager.reportTickets) {
                    Ticket ticket = pluginManager.getTicket(id);
                    if(ticket.getReporter() == null) continue;
                    if (ticket.getReporter().getUUID().equals(p.getUniqueId())) IDs.add(id);
                }
                if((IDs != null) && (!IDs.isEmpty())) {
                    for (int id : IDs) {
                        if (excempt_ids.contains(id)) {
                            // Removing by index keeps List.remove(int) from treating the ticket ID
                            // as a position; only the first occurrence goes, so an ID added twice
                            // skips two reminders.
                            excempt_ids.remove(excempt_ids.indexOf(id));
                            continue;
                        }
                        Ticket ticket = pluginManager.getTicket(id);
                        if (ticket != null)
                            pluginManager.messageManager.sendClickableMessage(p, ticket, true, "ticket_closed_while_online", "ticket_closed_hovertext", "/shadowreports:ticket read " + id);
                    }
                }
            }
        }
    }

    /**
     * Queues a command to be dispatched for a player by the reminder task.
     * @param player
     * @param command
     */
    public void addPlayer(String player, String command) {
        players.add(player);
        this.command.put(player, command);
        this.timeIn.put(player, 0);
    }

    /**
     * Removes a player from the reminder task.
     * @param player
     */
    private void removePlayer(String player) {
        players.remove(player);
        command.remove(player);
        timeIn.remove(player);
    }
}
