// Stand-in for the Bukkit API: only the members ShadowReports and bStats call. The stand-in
// server finds listeners by their parameter type, so the list itself holds nothing.
package org.bukkit.event;

public class HandlerList {
    public HandlerList() {
    }
}
