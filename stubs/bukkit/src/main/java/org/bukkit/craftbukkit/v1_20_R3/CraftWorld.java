// Stand-in server: a flat world (BEDROCK at -64, STONE up to 62, GRASS_BLOCK at 63, AIR above,
// heights -64..319) plus the blocks set from the console, which override the terrain. The server
// keeps its worlds in worlds.yml between runs.
package org.bukkit.craftbukkit.v1_20_R3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public class CraftWorld implements World {
    static final int MIN_Y = -64;
    static final int MAX_Y = 319;

    private final String name;
    /** Set blocks per column (x, z), kept when the world is unloaded. */
    final Map<Long, Map<Integer, Material>> columns;

    CraftWorld(String name, Map<Long, Map<Integer, Material>> columns) {
        this.name = name;
        this.columns = columns;
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    Material getType(int x, int y, int z) {
        if (y < MIN_Y || y > MAX_Y) {
            return Material.AIR;
        }
        Map<Integer, Material> set = columns.get(column(x, z));
        Material material = set == null ? null : set.get(y);
        if (material != null) {
            return material;
        }
        return y == MIN_Y ? Material.BEDROCK : y < 63 ? Material.STONE : y == 63 ? Material.GRASS_BLOCK : Material.AIR;
    }

    void setType(int x, int y, int z, Material material) {
        columns.computeIfAbsent(column(x, z), key -> new ConcurrentHashMap<>()).put(y, material);
    }

    /** The set blocks as "x y z MATERIAL". */
    List<String> placedBlocks() {
        List<String> blocks = new ArrayList<>();
        columns.forEach((column, set) -> set.forEach((y, material) ->
                blocks.add((int) (column >> 32) + " " + y + " " + (int) (long) column + " " + material)));
        return blocks;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new CraftBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The highest y whose block is not air (MIN_Y when the column is all air). */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        if (!columns.containsKey(column(x, z))) {
            return 63;
        }
        for (int y = MAX_Y; y > MIN_Y; y--) {
            Material type = getType(x, y, z);
            if (type != Material.AIR && type != Material.CAVE_AIR) {
                return y;
            }
        }
        return MIN_Y;
    }

    @Override
    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }
}
