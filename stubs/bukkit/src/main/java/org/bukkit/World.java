// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(Location location);
}
