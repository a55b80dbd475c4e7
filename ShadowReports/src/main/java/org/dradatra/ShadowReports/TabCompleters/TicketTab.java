/*
 * Supplies tab completions for the ticket command to players only, building a candidate list for
 * the argument being typed and then keeping the candidates that start with it, ignoring case. The
 * first argument is completed from subcommand names, each added only when the player holds one of
 * its permissions. The second argument depends on the subcommand: ticket IDs from the plugin
 * manager's open or all-ticket ID lists, page numbers sized by the ticket.per_page setting, or
 * reporter names. The third argument lists undeleted comment or note IDs of the ticket named in
 * the second, or page numbers for a named reporter's history.
 */
package org.dradatra.ShadowReports.TabCompleters;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Reporter;
import org.dradatra.ShadowReports.Objects.Ticket;

public class TicketTab implements TabCompleter {
    /**
     * Source of the ticket ID lists, ticket lookups, reporters, config values and the integer
     * check used to build suggestions.
     */
    private final PluginManager pluginManager;

    /**
     * Tab completer for the ticket command.
     * @param pluginManager
     */
    public TicketTab(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning null rather than an empty list lets Bukkit fall back to its default
        // completion.
        if (!(sender instanceof Player)) return null;
        Player player = (Player) sender;
        // argslist gathers candidates before filtering and is cleared and refilled for the second
        // and third arguments; result holds what is returned.
        List<String> argslist = new ArrayList<>();
        List<String> result = new ArrayList<>();
        // The staff permission alone is enough for read, deletecomment, deletenote, cleardata and
        // upgrade; the other subcommands need their own node.
        if (player.hasPermission("shadowreports.staff")
                || player.hasPermission("shadowreports.ticket.read")
        ) argslist.add("read");

        if (player.hasPermission("shadowreports.ticket.comment")
        ) argslist.add("comment");

        if (player.hasPermission("shadowreports.ticket.note")
        ) argslist.add("note");

        if (player.hasPermission("shadowreports.ticket.close")
        ) argslist.add("close");

        // One teleport permission unlocks both tp and tpo.
        if (player.hasPermission("shadowreports.ticket.teleport")
        ) {
            argslist.add("tp");
            argslist.add("tpo");
        }

        if (player.hasPermission("shadowreports.ticket.reopen")
        ) argslist.add("reopen");

        if (player.hasPermission("shadowreports.ticket.open")
        ) argslist.add("open");

        if (player.hasPermission("shadowreports.staff")
                || player.hasPermission("shadowreports.admin.deletecomments")
        ) argslist.add("deletecomment");

        if (player.hasPermission("shadowreports.staff")
                || player.hasPermission("shadowreports.admin.deletenotes")
        ) argslist.add("deletenote");

        if (player.hasPermission("shadowreports.admin.list")
        ) argslist.add("list");

        if (player.hasPermission("shadowreports.admin.history")
                || player.hasPermission("shadowreports.ticket.history")
        ) argslist.add("history");

        if (player.hasPermission("shadowreports.admin.synch")
        ) argslist.add("synch");

        if (player.hasPermission("shadowreports.admin.reload")
        ) argslist.add("reload");

        if (player.hasPermission("shadowreports.staff")
        ) {
            argslist.add("cleardata");
            argslist.add("upgrade");
        }

        // args holds every word after the label including the one being typed, so a length of 1
        // means the subcommand itself is being completed; the order of argslist sets the order of
        // suggestions.
        if (args.length == 1) {
            result.clear();
            // filter tab completion by typed prefix
            for(String option : argslist) {
                if(option.toLowerCase().startsWith(args[0].toLowerCase()))
                    result.add(option);
            }
            return result;
        } else if (args.length == 2) {
            // Cleared so subcommand names are not offered as second-argument values.
            argslist.clear();
            // Each subcommand listed here takes an open ticket ID and is gated by the same
            // permission that offered it; reopen, list and history are handled by the blocks
            // below.
            if (((player.hasPermission("shadowreports.staff")
                    || player.hasPermission("shadowreports.ticket.read"))
                    && args[0].equalsIgnoreCase("read"))
                    || (player.hasPermission("shadowreports.ticket.comment")
                    && args[0].equalsIgnoreCase("comment"))

                    || (player.hasPermission("shadowreports.ticket.note")
                    && args[0].equalsIgnoreCase("note"))

                    || (player.hasPermission("shadowreports.ticket.close")
                    && args[0].equalsIgnoreCase("close"))

                    || (player.hasPermission("shadowreports.ticket.teleport")
                    && (args[0].equalsIgnoreCase("tp") || args[0].equalsIgnoreCase("tpo")))

                    || ((player.hasPermission("shadowreports.staff")
                    || player.hasPermission("shadowreports.admin.deletecomments"))
                    && args[0].equalsIgnoreCase("deletecomment"))

                    || ((player.hasPermission("shadowreports.staff")
                    || player.hasPermission("shadowreports.admin.deletenotes"))
                    && args[0].equalsIgnoreCase("deletenote"))
            ) {
                List<Integer> IDs = pluginManager.openTickets;
                for (Integer id : IDs) {
                    // Every open ID is offered except for read, where a player without staff
                    // permission sees only open tickets whose reporter UUID is their own; tickets
                    // with no reporter are skipped for them.
                    if (!args[0].equalsIgnoreCase("read")) argslist.add(id.toString());
                    else {
                        if (player.hasPermission("shadowreports.staff")) argslist.add(id.toString());
                        else {
                            Ticket ticket = pluginManager.getTicket(id);
                            if(ticket.getReporter() != null)
                                if(ticket.getReporter().getUUID().equals(player.getUniqueId())) argslist.add(id.toString());
                        }
                    }
                }
            }

            if (player.hasPermission("shadowreports.ticket.reopen")
                    && args[0].equalsIgnoreCase("reopen")
            ) {
                List<Integer> IDs = pluginManager.ticketIDs;
                List<Integer> openIDs = pluginManager.openTickets;
                for (Integer id : IDs) {
                    // Reopen offers every known ticket ID that is not currently open, in ticketIDs
                    // order.
                    if(!openIDs.contains(id))
                        argslist.add(id.toString());
                }
            }

            if (player.hasPermission("shadowreports.admin.list")
                    && args[0].equalsIgnoreCase("list")
            ) {
                List<Integer> IDs = pluginManager.ticketIDs;
                // ticket.per_page tickets per page, as the list pages: at 15, 31 tickets give
                // (30/15)+1 = 3 pages. With 0 tickets, -1/15 truncates to 0, so page 1 is offered.
                int page = ((IDs.size() - 1) / pluginManager.dataManager.getConfig().getInt("ticket.per_page")) + 1;
                for(int i = 1; i <= page; i++) argslist.add(i+"");
            }

            // Excluding admin history here keeps this branch and the next one exclusive, so a
            // player never gets page numbers and reporter names mixed.
            if (player.hasPermission("shadowreports.ticket.history")
                    && !player.hasPermission("shadowreports.admin.history")
                    && args[0].equalsIgnoreCase("history")
            ) {
                List<Integer> IDs = new ArrayList<>();
                for(Integer id : pluginManager.ticketIDs) {
                    Ticket ticket = pluginManager.getTicket(id);
                    if(ticket.getReporter() != null)
                        if (ticket.getReporter().getUUID().equals(player.getUniqueId())) IDs.add(id);
                }
                // Pages count only the player's own tickets: 7 of them at a per_page of 5 give
                // (6/5)+1 = 2 pages, and none still gives page 1.
                int page = ((IDs.size() - 1) / pluginManager.dataManager.getConfig().getInt("ticket.per_page")) + 1;
                for(int i = 1; i <= page; i++) argslist.add(i+"");
            }

            // Admin history offers the names of reporters, each once.
            if (player.hasPermission("shadowreports.admin.history")
                    && args[0].equalsIgnoreCase("history")
            ) {
                // Tickets without a reporter contribute no name; the duplicate check is exact and
                // case-sensitive, since List.contains uses String.equals.
                List<Integer> IDs = pluginManager.ticketIDs;
                for(Integer id : IDs) {
                    Ticket ticket = pluginManager.getTicket(id);
                    if(ticket.getReporter() == null) continue;
                    if(!argslist.contains(ticket.getReporter().getName())) argslist.add(ticket.getReporter().getName());
                }
            }

            result.clear();
            if(!argslist.isEmpty()) {
                // filter tab completion by typed prefix
                for(String option : argslist) {
                    // Same case-insensitive prefix filter, now applied to the second argument.
                    if(option.toLowerCase().startsWith(args[1].toLowerCase()))
                        result.add(option);
                }
                return result;
            } else return result;
        } else if (args.length == 3) {
            argslist.clear();
            if (((player.hasPermission("shadowreports.staff")
                    || player.hasPermission("shadowreports.admin.deletecomments"))
                    && args[0].equalsIgnoreCase("deletecomment"))
                    && pluginManager.messageManager.isInt(args[1])
            ) {
                Ticket ticket = pluginManager.getTicket(Integer.parseInt(args[1]));
                if(ticket != null && !ticket.getComments().isEmpty()) {
                    for(Comment comment : ticket.getComments().values()) {
                        // Comments flagged deleted are still in the ticket's map but are not
                        // offered.
                        if(comment.isDeleted()) continue;
                        argslist.add(comment.getID().toString());
                    }
                }
            }

            if (((player.hasPermission("shadowreports.staff")
                    || player.hasPermission("shadowreports.admin.deletenotes"))
                    && args[0].equalsIgnoreCase("deletenote"))
                    && pluginManager.messageManager.isInt(args[1])
            ) {
                Ticket ticket = pluginManager.getTicket(Integer.parseInt(args[1]));
                // Notes follow the same rule as comments: null tickets and deleted notes yield
                // nothing.
                if(ticket != null && !ticket.getNotes().isEmpty()) {
                    for(Note note : ticket.getNotes().values()) {
                        if(note.isDeleted()) continue;
                        argslist.add(note.getID().toString());
                    }
                }
            }

            if (player.hasPermission("shadowreports.admin.history")
                    && args[0].equalsIgnoreCase("history")
            ) {
                UUID uuid = null;
                // The name is matched case-insensitively against every reporter; if several match,
                // the last one iterated wins.
                for(Reporter r : pluginManager.reporters.values())
                    if(r.getName().equalsIgnoreCase(args[1]))
                        uuid = r.getUUID();

                if(uuid != null) {
                    List<Integer> IDs = new ArrayList<>();
                    for(Integer id : pluginManager.ticketIDs) {
                        Ticket ticket = pluginManager.getTicket(id);
                        if(ticket.getReporter() == null) continue;
                        if (ticket.getReporter().getUUID().equals(uuid)) IDs.add(id);
                    }
                    // Unlike the second-argument paging, a reporter with no tickets gets no page
                    // numbers, so the zero-ticket case never reaches the division.
                    if(IDs.size() > 0) {
                        int page = ((IDs.size() - 1) / pluginManager.dataManager.getConfig().getInt("ticket.per_page")) + 1;
                        for(int i = 1; i <= page; i++) argslist.add(i + "");
                    }
                }
            }

            result.clear();
            // filter tab completion by typed prefix
            for(String option : argslist) {
                if(option.toLowerCase().startsWith(args[2].toLowerCase()))
                    result.add(option);
            }
            return result;
        } else return null;
    }
}
