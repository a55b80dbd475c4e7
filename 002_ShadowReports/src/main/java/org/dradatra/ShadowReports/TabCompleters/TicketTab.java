/*
 * Supplies tab completions for the ticket command to players, and returns null for any other
 * sender. The first word offers the subcommands the player has permission for. The second word
 * offers ticket ids, page numbers or reporter names, depending on that subcommand. The third word
 * offers comment ids, note ids or history pages. At every position the candidates come from
 * PluginManager's id lists and caches, and they are filtered by a case-insensitive prefix match on
 * what has been typed so far.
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
    private final PluginManager pluginManager;

    public TicketTab(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Returning null lets the server fall back to its default completion of online player names.
     */
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player))
            return null;

        Player player = (Player) sender;

        List<String> argslist = new ArrayList<>();
        List<String> result = new ArrayList<>();

        // Each subcommand appears only with its permission. shadowreports.staff alone unlocks
        // read, deletecomment, deletenote, cleardata and upgrade.
        if (player.hasPermission("shadowreports.staff") || player.hasPermission("shadowreports.ticket.read")) {
            argslist.add("read");
        }
        if (player.hasPermission("shadowreports.ticket.comment")) {
            argslist.add("comment");
        }
        if (player.hasPermission("shadowreports.ticket.note")) {
            argslist.add("note");
        }
        if (player.hasPermission("shadowreports.ticket.close")) {
            argslist.add("close");
        }
        if (player.hasPermission("shadowreports.ticket.teleport")) {
            argslist.add("tp");
            argslist.add("tpo");
        }
        if (player.hasPermission("shadowreports.ticket.reopen")) {
            argslist.add("reopen");
        }
        if (player.hasPermission("shadowreports.ticket.open")) {
            argslist.add("open");
        }
        if (player.hasPermission("shadowreports.staff") || player.hasPermission("shadowreports.admin.deletecomments")) {
            argslist.add("deletecomment");
        }
        if (player.hasPermission("shadowreports.staff") || player.hasPermission("shadowreports.admin.deletenotes")) {
            argslist.add("deletenote");
        }
        if (player.hasPermission("shadowreports.admin.list")) {
            argslist.add("list");
        }
        if (player.hasPermission("shadowreports.admin.history") || player.hasPermission("shadowreports.ticket.history")) {
            argslist.add("history");
        }
        if (player.hasPermission("shadowreports.admin.synch")) {
            argslist.add("synch");
        }
        if (player.hasPermission("shadowreports.admin.reload")) {
            argslist.add("reload");
        }
        if (player.hasPermission("shadowreports.staff")) {
            argslist.add("cleardata");
            argslist.add("upgrade");
        }
        // Typing "re" with every permission gives read, reopen and reload, in the order they were
        // added above.
        if (args.length == 1) {
            result.clear();
            for (String option : argslist)
                if (option.toLowerCase().startsWith(args[0].toLowerCase())) {
                    result.add(option);
                }
            return result;
        } else if (args.length == 2) {
            argslist.clear();

            // Repeats the first-word permission checks, so ids are offered only for a subcommand
            // the player may run. Every subcommand in this group draws its ids from openTickets.
            if (((player.hasPermission("shadowreports.staff") || player.hasPermission("shadowreports.ticket.read")) && args[0].equalsIgnoreCase("read"))
                    || (player.hasPermission("shadowreports.ticket.comment") && args[0].equalsIgnoreCase("comment"))
                    || (player.hasPermission("shadowreports.ticket.note") && args[0].equalsIgnoreCase("note"))
                    || (player.hasPermission("shadowreports.ticket.close") && args[0].equalsIgnoreCase("close"))
                    || (player.hasPermission("shadowreports.ticket.teleport") && (args[0].equalsIgnoreCase("tp") || args[0].equalsIgnoreCase("tpo")))
                    || ((player.hasPermission("shadowreports.staff") || player.hasPermission("shadowreports.admin.deletecomments")) && args[0].equalsIgnoreCase("deletecomment"))
                    || ((player.hasPermission("shadowreports.staff") || player.hasPermission("shadowreports.admin.deletenotes")) && args[0].equalsIgnoreCase("deletenote"))) {
                List<Integer> IDs = pluginManager.openTickets;

                for (Integer id : IDs) {
                    // For read, players without staff permission see only the open tickets they
                    // reported themselves.
                    if (!args[0].equalsIgnoreCase("read"))
                        argslist.add(id.toString());
                    else {
                        if (player.hasPermission("shadowreports.staff")) {
                            argslist.add(id.toString());
                        } else {
                            // Assumes every id in openTickets is also a key in the tickets cache.
                            Ticket ticket = pluginManager.getTicket(id);
                            if (ticket.getReporter() != null && ticket.getReporter().getUUID().equals(player.getUniqueId())) {
                                argslist.add(id.toString());
                            }
                        }
                    }
                }
            }
            // Offers every known id that is not currently open, which means closed and
            // report-state tickets.
            if (player.hasPermission("shadowreports.ticket.reopen") && args[0].equalsIgnoreCase("reopen")) {
                List<Integer> IDs = pluginManager.ticketIDs;
                List<Integer> openIDs = pluginManager.openTickets;

                for (Integer id : IDs) {
                    if (!openIDs.contains(id))
                        argslist.add(id.toString());
                }
            }
            if (player.hasPermission("shadowreports.admin.list") && args[0].equalsIgnoreCase("list")) {
                List<Integer> IDs = pluginManager.ticketIDs;
                // Counts pages of 15, rounded up. For example, 31 ids give 30/15+1 = 3 pages, and
                // 0 ids give -1/15+1 = 1 because integer division truncates toward zero, so page 1
                // is always offered.
                int page = (IDs.size() - 1) / 15 + 1;

                for (int i = 1; i <= page; i++)
                    argslist.add("" + i);
            }
            // Excluding admin.history keeps this branch and the admin branch below from both
            // adding entries. Pages count only the player's own reported tickets.
            if (player.hasPermission("shadowreports.ticket.history") && !player.hasPermission("shadowreports.admin.history") && args[0].equalsIgnoreCase("history")) {
                List<Integer> IDs = new ArrayList<>();

                for (Integer id : pluginManager.ticketIDs) {
                    Ticket ticket = pluginManager.getTicket(id);
                    if (ticket.getReporter() != null && ticket.getReporter().getUUID().equals(player.getUniqueId()))
                        IDs.add(id);
                }

                int page = (IDs.size() - 1) / 15 + 1;

                for (int i = 1; i <= page; i++)
                    argslist.add("" + i);
            }
            // History admins get reporter names as the second word, and the page is then chosen
            // for that reporter as the third word.
            if (player.hasPermission("shadowreports.admin.history") && args[0].equalsIgnoreCase("history")) {
                List<Integer> IDs = pluginManager.ticketIDs;

                for (Integer id : IDs) {
                    Ticket ticket = pluginManager.getTicket(id);
                    if (ticket.getReporter() == null)
                        continue;

                    // A reporter's name is offered once, however many tickets they have.
                    if (!argslist.contains(ticket.getReporter().getName()))
                        argslist.add(ticket.getReporter().getName());
                }
            }

            // With an empty argslist the loop below has nothing to add, so both branches return an
            // empty list.
            result.clear();

            if (!argslist.isEmpty()) {
                for (String option : argslist)
                    if (option.toLowerCase().startsWith(args[1].toLowerCase())) {
                        result.add(option);
                    }
                return result;
            } else {
                return result;
            }
        } else if (args.length == 3) {
            argslist.clear();

            // isInt guards the parseInt call, so a non-numeric second word offers nothing. An
            // unknown ticket id offers nothing too.
            if (((player.hasPermission("shadowreports.staff") || player.hasPermission("shadowreports.admin.deletecomments")) && args[0].equalsIgnoreCase("deletecomment")) && pluginManager.messageManager.isInt(args[1])) {
                Ticket ticket = pluginManager.getTicket(Integer.parseInt(args[1]));
                if (ticket != null && !ticket.getComments().isEmpty()) {
                    for (Comment comment : ticket.getComments().values()) {
                        argslist.add(comment.getID().toString());
                    }
                }
            }

            if (((player.hasPermission("shadowreports.staff") || player.hasPermission("shadowreports.admin.deletenotes")) && args[0].equalsIgnoreCase("deletenote")) && pluginManager.messageManager.isInt(args[1])) {
                Ticket ticket = pluginManager.getTicket(Integer.parseInt(args[1]));
                if (ticket != null && !ticket.getNotes().isEmpty()) {
                    for (Note note : ticket.getNotes().values()) {
                        argslist.add(note.getID().toString());
                    }
                }
            }

            // Reporter names match case-insensitively. If several reporters share a name, the last
            // one iterated decides the uuid.
            if (player.hasPermission("shadowreports.admin.history") && args[0].equalsIgnoreCase("history")) {
                UUID uuid = null;

                for (Reporter r : pluginManager.reporters.values()) {
                    if (r.getName().equalsIgnoreCase(args[1]))
                        uuid = r.getUUID();
                }

                if (uuid != null) {
                    List<Integer> IDs = new ArrayList<>();

                    for (Integer id : pluginManager.ticketIDs) {
                        Ticket ticket = pluginManager.getTicket(id);
                        if (ticket.getReporter() != null && ticket.getReporter().getUUID().equals(uuid))
                            IDs.add(id);
                    }

                    // Unlike the page counts above, a reporter with no tickets gets no page
                    // numbers at all.
                    if (IDs.size() > 0) {
                        int page = (IDs.size() - 1) / 15 + 1;

                        for (int i = 1; i <= page; i++)
                            argslist.add("" + i);
                    }
                }
            }

            result.clear();

            for (String option : argslist)
                if (option.toLowerCase().startsWith(args[2].toLowerCase())) {
                    result.add(option);
                }

            return result;
        }

        // Zero arguments, or more than three, fall through to the server's default completion.
        return null;
    }
}
