// Stand-in for the Bukkit API: only the materials the stand-in terrain, the safe-spot search and
// ShadowReports' config use.
package org.bukkit;

public enum Material {
    // solid, transparent (WATER and LAVA are neither, as in Bukkit)
    AIR(false, true),
    CAVE_AIR(false, true),
    STONE(true, false),
    DIRT(true, false),
    GRASS_BLOCK(true, false),
    BEDROCK(true, false),
    SAND(true, false),
    GRAVEL(true, false),
    OAK_PLANKS(true, false),
    OAK_LOG(true, false),
    OAK_LEAVES(true, false),
    GLASS(true, false),
    WATER(false, false),
    LAVA(false, false),
    CACTUS(true, false),
    MAGMA_BLOCK(true, false),
    FIRE(false, true),
    CAMPFIRE(true, false),
    SWEET_BERRY_BUSH(false, true),
    POWDER_SNOW(false, false),
    TORCH(false, true),
    TALL_GRASS(false, true),
    COBWEB(false, false);

    private final boolean solid;
    private final boolean transparent;

    Material(boolean solid, boolean transparent) {
        this.solid = solid;
        this.transparent = transparent;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isTransparent() {
        return transparent;
    }

    /** The material with exactly this name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
