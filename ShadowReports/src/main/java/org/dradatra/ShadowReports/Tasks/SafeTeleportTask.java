/*
 * Searches for a safe spot to teleport queued players near their ticket location, spreading the
 * search over runs so each run spends at most about MAX_MS_PER_TICK milliseconds searching. Only
 * the head of the queue is worked on per run: its working location is checked, moved to the Y from
 * findY and nearby heights, then advanced with nextLocation. When a safe spot is found or
 * nextLocation yields null, the player is teleported and their entries cleared; otherwise the
 * working location is stored for the next run.
 */
package org.dradatra.ShadowReports.Tasks;

import com.google.common.collect.Queues;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.dradatra.ShadowReports.Managers.PluginManager;

public class SafeTeleportTask extends BukkitRunnable {
    private final PluginManager pluginManager;
    private static final int MAX_MS_PER_TICK = 5;
    /**
     * The queue sets the order and the three maps are keyed by the same Player, so adding a player
     * already queued overwrites their data and adds a second queue entry.
     */
    private ArrayDeque<Player> queue = Queues.newArrayDeque();
    private Map<Player, Integer> ids = new HashMap<>();
    private Map<Player, Location> ticketLocation = new HashMap<>();
    private Map<Player, Location> workLocation = new HashMap<>();
    private Boolean end = false;

    /**
     * Safe teleport task class.
     * @param pluginManager
     */
    public SafeTeleportTask(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public void reload() {
        queue.clear();
        ids.clear();
        ticketLocation.clear();
        workLocation.clear();
    }

    /**
     * Adds a player to the teleport task.
     * @param player to be teleported.
     * @param id of ticket.
     * @param tloc original ticket location.
     * @param wloc working location.
     */
    public void addToQueue(Player player, Integer id, Location tloc, Location wloc) {
        queue.add(player);
        ids.put(player, id);
        ticketLocation.put(player, tloc);
        workLocation.put(player, wloc);
    }

    public void run() {
        if(!pluginManager.isPluginReady()) return;
        long stopTime = System.currentTimeMillis() + MAX_MS_PER_TICK;
        if(queue.isEmpty()) return;
        Player player = queue.peekFirst();
        if(player == null) return;
        Integer id = ids.get(player);
        Location ticketLoc = ticketLocation.get(player);
        Location workLoc = workLocation.get(player);
        // An entry missing any of its data is dropped without teleporting.
        if((id == null) || (ticketLoc == null) || (workLoc == null)) {
            queue.pop();
            return;
        }
        end = false;

        // Checks get clones so they cannot move workLoc.
        if(pluginManager.teleportManager.isGroundSafe(workLoc.clone()) && pluginManager.teleportManager.isPositionSafe(workLoc.clone())) {
            //checks if the working location is already safe
            end = true;
        }

        // searches within the time budget of this tick, continuing next run otherwise
        while (System.currentTimeMillis() <= stopTime && workLoc != null) {
            if(end) break;

            // checks Y (height)
            int newY = pluginManager.teleportManager.findY(workLoc.clone());
            // A findY result below lowestLevel skips the height checks for this position.
            if(newY >= pluginManager.teleportManager.lowestLevel) {
                workLoc.setY(newY);
                if(pluginManager.teleportManager.isGroundSafe(workLoc.clone()) && pluginManager.teleportManager.isPositionSafe(workLoc.clone())) {
                    end = true;
                    break;
                } else {
                    // searches nearby heights
                    workLoc.add(0, 5, 0);
                    for(int i = 0; i <= 10; i++) {
                        workLoc.add(0, -1, 0);
                        if(pluginManager.teleportManager.isGroundSafe(workLoc.clone()) && pluginManager.teleportManager.isPositionSafe(workLoc.clone())) {
                            end = true;
                            break;
                        }
                    }
                    if(end) break;
                    workLoc.add(0, 6, 0);
                }
            }

            //gets next location
            workLoc = pluginManager.teleportManager.nextLocation(ticketLoc, workLoc);
        }
        if((workLoc == null) || end) {
            pluginManager.teleportManager.teleport(player, workLoc, pluginManager.getTicket(id));
            queue.pop();
            ids.remove(player);
            ticketLocation.remove(player);
            workLocation.remove(player);
        } else {
            // The search resumes from this location on the next run, with the same player still at
            // the head.
            workLocation.replace(player, workLoc);
        }
    }
}
