/*
 * Gives the parts of a safe-teleport search: banned block types and a search radius read from
 * config, a spiral walk over nearby columns (nextLocation), a height search within a column
 * (findY), and checks on ground and body space. teleport moves the player, or sends a message when
 * no spot was found. isGroundSafe, isPositionSafe and findY change the Location passed to them.
 */
package org.dradatra.ShadowReports.Managers;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.Objects.Ticket;

public class TeleportManager {
	
	private final PluginManager pluginManager;
	/**
	 * Config names that match no Material are skipped.
	 */
	private final List<Material> bannedBlocks = new ArrayList<Material>();
	/**
	 * World height by version: from 1.18 on, -64 to 319; before that, 0 to 255.
	 */
	public final Integer lowestLevel;
	public final Integer highestLevel;
	private Integer radius;
	
	public TeleportManager(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
		load();
		lowestLevel = (pluginManager.versionNumber >= 118) ? -64 : 0;
		highestLevel = (pluginManager.versionNumber >= 118) ? 319 : 255;
	}
	public void load() {
		bannedBlocks.clear();
		for(String s : pluginManager.dataManager.getConfig().getStringList("safe_teleport.banned_blocks")) {
			Material m = Material.getMaterial(s.toUpperCase());
			if(m != null) bannedBlocks.add(m);
		}
		radius = pluginManager.dataManager.getConfig().getInt("safe_teleport.radius");
		// A negative radius is clamped to 0, which leaves only the centre.
		if(radius < 0) radius = 0;
	}
	public void teleport(Player player, Location loc, Ticket ticket) {
		if(loc == null) {
			pluginManager.messageManager.messageFromFile(null, player, ticket, "ticket_no_save_spot");
			return;
		}
		player.teleport(loc);
		pluginManager.messageManager.messageFromFile(null, player, ticket, "ticket_teleported_user");
	}
	// Walks a square spiral around loc and returns the spot after workLoc, or null once the radius is exhausted
	public Location nextLocation(Location loc, Location workLoc) {
        Location l = loc.clone();
        // Matching workLoc's Y to loc's makes the block comparisons depend only on X and Z; the
        // caller's workLoc is changed.
        workLoc.setY(loc.getY());
        Integer[] Xs = {1, 0, -1, 0};
        Integer[] Zs = {0, 1, 0, -1};
        // At the start point the first candidate is one block toward -X; with radius 0 there is
        // none.
        if(l.getBlock().equals(workLoc.getBlock())) {
                l.add(Xs[2], 0, Zs[2]);
                return (radius > 0) ? l.clone() : null;
        } else {
                // Arm i moves i/2 blocks in direction i % 4. Around (0,0) the order is (-1,0),
                // (-1,-1), (0,-1), (1,-1), (1,0), (1,1), and so on. The last arm, 2 + 4 * radius,
                // closes the square's row z = +radius and then leaves the square.
                for(int i = 2; i <= 2 + 4 * radius; i++) {
                        for(int j = 0; j < (i / 2); j++) {
                                l.add(Xs[i % 4], 0, Zs[i % 4]);
                                if(l.getBlock().equals(workLoc.getBlock())) {
                                        // Steps once past the match, turning onto the next arm
                                        // after its last block; for example, with loc at (0,0) and
                                        // workLoc at (-1,0), arm 2 matches on its only step and
                                        // the turn gives (-1,-1).
                                        if((j + 1) < (i / 2)) l.add(Xs[i % 4], 0, Zs[i % 4]);
                                        else l.add(Xs[(i + 1) % 4], 0, Zs[(i + 1) % 4]);
                                        // A spot outside the square ends the search.
                                        return (Math.abs(l.getBlockX() - loc.getBlockX()) > radius) ? null : l.clone();
                                }
                        }
                }
        }
        // Reached only when workLoc is not on the spiral within the radius.
        return null;
	}
	public boolean isGroundSafe(Location location) {
		// add moves the passed location down one block.
		Block ground = location.add(0, -1, 0).getBlock();
		// Water counts as ground as well as solid blocks.
		if(!ground.getType().isSolid() && !ground.getType().equals(Material.WATER)) return false;
		if(bannedBlocks.contains(ground.getType())) return false;
		return true;
	}
	public boolean isPositionSafe(Location location) {
		Block feet = location.getBlock();
		// The passed location is moved up one block.
		Block head = location.add(0, 1, 0).getBlock();
		if(!head.getType().isTransparent() || bannedBlocks.contains(head.getType())) return false;
		else if((!feet.getType().isTransparent() && !feet.getType().equals(Material.WATER)) || bannedBlocks.contains(feet.getType())) return false;
		else return true;
	}
	// Returns lowestLevel - 1 when no usable height is found
	public Integer findY(Location loc) {
		// Transparent block below: search downward. For example, from Y 100 with the highest block
		// at 64, Y drops to 65 and is returned at once if block 64 is not transparent.
		if(loc.clone().add(0, -1, 0).getBlock().getType().isTransparent()) {
			if((loc.getWorld().getHighestBlockYAt(loc) + 1) < loc.getBlockY()) loc.setY(loc.getWorld().getHighestBlockYAt(loc) + 1);
			if(loc.getBlockY() <= lowestLevel + 1) return lowestLevel - 1;
			do {
				if(!loc.clone().add(0, -1, 0).getBlock().getType().isTransparent()) return loc.getBlockY();
				loc.setY(loc.getBlockY() - 1);
			} while(loc.getBlockY() > lowestLevel + 1);
			return lowestLevel - 1;
		} else {
			// Otherwise climb out of non-transparent blocks, giving up near the top of the world.
			while(!loc.getBlock().getType().isTransparent()) {
				loc.setY(loc.getBlockY() + 1);
				if(loc.getBlockY() >= highestLevel - 1) return lowestLevel - 1;
			}
			return loc.getBlockY();
		}

	}
}
