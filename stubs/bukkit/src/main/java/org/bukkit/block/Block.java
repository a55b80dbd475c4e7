// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Location getLocation();
}
