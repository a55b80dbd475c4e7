package org.dradatra.ShadowReports.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.Enums.TicketState;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Reporter;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Handles every /ticket subcommand. Every path returns true, so Bukkit never prints its own usage
 * text, and all replies come from the messages and config files.
 */
public class TicketCommand implements CommandExecutor {
	
	// ************************************************
	// ****                                        ****
	// ****         GLOBAL CLASS VARIABLES         ****
	// ****                                        ****
	// ************************************************
	
	private final PluginManager pluginManager;
	
	// ************************************************
	// ****                                        ****
	// ****                CONSTRUCTOR             ****
	// ****                                        ****
	// ************************************************
	
	public TicketCommand(PluginManager pluginManager) {
		this.pluginManager = pluginManager;
	}

	// ************************************************
	// ****                                        ****
	// ****                ENTRY POINT             ****
	// ****                                        ****
	// ************************************************
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// This must stay ahead of every args[0] access, including the readiness gate.
		if (args.length == 0) {
			
			// Wrong command usage
			sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("wrong_usage_ticket"))));
			return true;
		}
		
		// Plugin isn't ready
		if (!pluginManager.isPluginReady() && !args[0].equalsIgnoreCase("reload")) {
			
			// DB error
			if (!pluginManager.dataManager.isConnected()) {
				
				// Informing about connection problem
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, sender.hasPermission("shadowreports.staff") ? pluginManager.dataManager.getMessages().getString("no_connection_staff") : pluginManager.dataManager.getMessages().getString("no_connection_player"))));
				// Only "reload" passes a lost connection; "upgrade" still needs the database.
				return true;
			}
			
			// Outdated table structure
			if (pluginManager.dataOutdated && !args[0].equalsIgnoreCase("upgrade")) {
				
				// Informing about upgrade necessity
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, sender.hasPermission("shadowreports.staff") ? pluginManager.dataManager.getMessages().getString("data_outdated_staff") : pluginManager.dataManager.getMessages().getString("data_outdated_player"))));
				// The gate only applies while the plugin is not ready. Only "reload" gets past a
				// lost connection. "upgrade" also gets past outdated data, so the structure can be
				// upgraded from here. When the plugin is not ready for any other reason, every
				// subcommand falls through to the switch.
				return true;
			}
		}
		
		// How many tickets to display per page
		Integer ticketsPerPage = pluginManager.dataManager.getConfig().getInt("ticket.per_page");
		
		// Executing proper subcommand
		switch (args[0]) {
		
		// Every id-based subcommand checks in the same order: permission, id given, id numeric,
		// ticket exists, ticket state. Each stops at the first failure, so a sender without
		// permission learns nothing about which ids exist.
		case "comment":
			// Permission check
			if (!sender.hasPermission("shadowreports.ticket.comment")) {
				
				// Lack of permissions
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
			// Ticket ID not provided
			if (args.length == 1) {
				
				// Missing ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_id"))));
				return true;
			}
			
			// Verifying that it is an integer number
			if (!pluginManager.messageManager.isInt(args[1])) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
				return true;
			}
			
			// Checking for existence of ticket ID
			Integer id = Integer.parseInt(args[1]);
			// The ticket fetched next is used without a null test. This relies on existsTicket
			// having confirmed the id first.
			if (!pluginManager.existsTicket(id)) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
				return true;
			}
			
			// Final verification if the ticket is valid
			Ticket ticket = pluginManager.getTicket(id);
			// Only OPEN tickets take comments; any other state answers invalid_ticket.
			if (!ticket.getState().equals(TicketState.OPEN)) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_ticket"))));
				return true;
			}
			
			// Comment message not provided
			if (args.length == 2) {
				
				// Missing comment message
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_comment"))));
				return true;
			}
			
			// Composing the message
			String message = "";
			// Words from index 2 on are joined with single spaces. The empty-string test keeps the
			// space off the first word, so the result is "a b" and not " a b".
			for (int i = 2; i < args.length; i++) message += (message.equalsIgnoreCase("") ? "" : " ") + args[i];
			
			// Commenting on the ticket
			pluginManager.commandExecuteManager.commentTicket(sender instanceof Player ? ((Player) sender) : null, ticket, message);
			return true;
			
		// The close reason is optional. Unlike comment and note, a missing reason is not an error.
		case "close":
			// Permission check
			if (!sender.hasPermission("shadowreports.ticket.close")) {
				
				// Lack of permissions
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
			// Ticket ID not provided
			if (args.length == 1) {
				
				// Missing ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_id"))));
				return true;
			}
			
			// Verifying that it is an integer number
			if (!pluginManager.messageManager.isInt(args[1])) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
				return true;
			}
			
			// Checking for existence of ticket ID
			id = Integer.parseInt(args[1]);
			if (!pluginManager.existsTicket(id)) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
				return true;
			}
			
			// Final verification if the ticket is valid
			ticket = pluginManager.getTicket(id);
			if (!ticket.getState().equals(TicketState.OPEN)) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_ticket"))));
				return true;
			}
			
			// Composing the message
			message = "";
			// Unlike comment and note, the reason may be empty. "close 5 done" gives "done", and
			// "close 5" gives "".
			if (args.length > 2) for (int i = 2; i < args.length; i++) message += (message.equalsIgnoreCase("") ? "" : " ") + args[i];
			
			// Closing the ticket
			pluginManager.commandExecuteManager.closeTicket(sender instanceof Player ? ((Player) sender) : null, ticket, message);
			return true;
			
		// Either permission opens the branch. shadowreports.admin.deletecomments alone allows
		// deletion on any open ticket, while shadowreports.staff alone is narrowed to the sender's
		// own tickets below.
		case "deletecomment":
			// Permission check
			if (sender.hasPermission("shadowreports.staff") || sender.hasPermission("shadowreports.admin.deletecomments")) {
				
				// Ticket ID not provided
				if (args.length == 1) {
					
					// Missing ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_id"))));
					return true;
				}
				
				// Verifying that it is an integer number
				if (!pluginManager.messageManager.isInt(args[1])) {
					
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
					return true;
				}
				
				// Checking for existence of ticket ID
				id = Integer.parseInt(args[1]);
				if (!pluginManager.existsTicket(id)) {
					
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
					return true;
				}
				
				// Final verification if the ticket is valid
				ticket = pluginManager.getTicket(id);
				if (!ticket.getState().equals(TicketState.OPEN)) {
					
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_ticket"))));
					return true;
				}
				
				// Comment ID not provided
				if (args.length == 2) {
					
					// Missing comment ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_commentid"))));
					return true;
				}
				
				// Verifying that it is an integer number
				if (!pluginManager.messageManager.isInt(args[2])) {
					
					// Invalid comment ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_commentid"))));
					return true;
				}
				
				// Ticket has no comments
				Integer commentid = Integer.parseInt(args[2]);
				if (ticket.getComments().isEmpty()) {
					
					// Invalid comment id
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_commentid"))));
					return true;
				}
				
				// Final verification if the comment is valid
				Comment comment = ticket.getComments().get(commentid);
				if (comment == null) {
					
					// Invalid comment id
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_commentid"))));
					return true;
				}
				
				// Final verification if the comment is valid
				if (comment.isDeleted()) {
					
					// Invalid comment id
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_commentid"))));
					// An id with no comment and an already deleted comment get the same
					// invalid_commentid reply. Deleted comments are still found by id and are
					// turned away here.
					return true;
				}
				
				// Regular staff without the special permission
				if (!sender.hasPermission("shadowreports.admin.deletecomments")) {
					
					// Reporter running the command
					Player player = (Player) sender;
					
					// Ticket submitted by console
					if (ticket.getReporter() == null) {
						
						// Player lacks permissions
						pluginManager.messageManager.messageFromFile(null, player, null, "no_permission");
						// Without shadowreports.admin.deletecomments, a sender may only delete
						// comments on a ticket they reported. A ticket without a reporter never
						// qualifies.
						return true;
						
					// Player isn't the reporter of the ticket
					} else if (!ticket.getReporter().getUUID().equals(player.getUniqueId())) {
							
						// Player lacks permissions
						pluginManager.messageManager.messageFromFile(null, player, null, "no_permission");
						return true;
					}
				}
				
				// Last sub-argument wasn't provided or its incorrect
				if (args.length < 4 || !args[3].equalsIgnoreCase("confirm")) {
					
					// Constructing confirmation message
					if (sender instanceof Player) {
						
						// Reporter running the command
						Player player = (Player) sender;
						// Nothing is deleted on this first run. The rebuilt command reuses
						// ticket.getID() and the raw args[2], so running it again with "confirm"
						// targets the same comment. true marks this as a comment confirmation.
						pluginManager.messageManager.sendConfirmMessage(player, ticket, commentid, comment.getCommenter(), comment.getMessage(), "/shadowreports:ticket deletecomment " + ticket.getID() + " " + args[2] + " confirm", true);
						
					// Console sent the command
					} else sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHoldersConfirmMessage(pluginManager.dataManager.getMessages().getString("comment_deletion_confirmation"), null, ticket, commentid, comment.getCommenter(), comment.getMessage(), "/shadowreports:ticket deletecomment " + ticket.getID() + " " + args[2] + " confirm")));
			
				// Deleting the comment
				} else pluginManager.commandExecuteManager.deleteCommentTicket(sender instanceof Player ? ((Player) sender) : null, ticket, comment);
				return true;
				
			} else {
				
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		// pluginManager.ticketIDs is used directly, and its order is the order of the pages.
		case "list":
			// Permission check
			if (sender.hasPermission("shadowreports.admin.list")) {
				
				// List of tickets IDs
				List<Integer> IDs = pluginManager.ticketIDs;
				
				// No tickets
				if (!(IDs.size() > 0)) {
					
					// Informing
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_tickets"))));
					return true;
				}
					
				// Page completed or partically
				Integer page = ((IDs.size() - 1) / ticketsPerPage) + 1;
				// Without a page argument the last page is shown. With 23 IDs and 10 per page, (22
				// / 10) + 1 = 3.
				if (args.length >= 2) {
					
					// Fetched tickets
					if (IDs != null) {
						
						// Verifying that it is an integer number
						if (!pluginManager.messageManager.isInt(args[1])) {
							
							// Invalid page number
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_page"))));
							return true;
						}
						
						// Valid page number
						if (Integer.parseInt(args[1]) <= 0 || IDs.size() <= ((Integer.parseInt(args[1]) - 1) * ticketsPerPage)) {
							
							// Invalid page number
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_page"))));
							// A page is rejected when it is zero or below, or when its first
							// index, (page - 1) * perPage, is at or past the list size. With 23
							// IDs and 10 per page, page 3 starts at 20 and is accepted, while page
							// 4 starts at 30 and is rejected.
							return true;
						}
						
						// Storing the page
						page = Integer.parseInt(args[1]);
					}
				}
				
				// Next pages
				Integer previous = page - 1;
				Integer next = page + 1;
				
				// First page
				if (page <= 1) previous = -1;
				// -1 marks a missing neighbour for the list menu. next is dropped once page *
				// perPage covers the list. For page 3 of 23 IDs at 10 per page, 30 >= 23, so there
				// is no next page.
				if (IDs.size() <= (page * ticketsPerPage)) next = -1;
				
				// Info message start
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, sender instanceof Player ? pluginManager.messageManager.getHeader() : pluginManager.messageManager.getHeaderConsole())));
				
				// Fetched tickets
				if (IDs != null) {
					
					// Printing tickets
					for (int i = ((page - 1) * ticketsPerPage); i < (page * ticketsPerPage) && i != IDs.size(); i++) {
						
						// Requested ticket
						ticket = pluginManager.getTicket(IDs.get(i));
						// The loop stops at the list end using !=. This is enough because the page
						// check guarantees the start index is below the size. An ID whose lookup
						// returns null is skipped, so a page can show fewer rows than
						// ticketsPerPage.
						if (ticket != null) {
							
							// Reporter running the command
							if (sender instanceof Player) {
								
								// Reporter running the command
								Player player = (Player) sender;
								pluginManager.messageManager.sendTicketListMessage(player, ticket);
							
							// Console sent the command
							} else sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_list.text_staff"))));
						}
					}
					
					// Reporter running the command
					if (sender instanceof Player) {
						
						// Reporter running the command
						Player player = (Player) sender;
						// The prefix ends in a space so that a page number placed after it reads
						// as the list command's page argument.
						pluginManager.messageManager.sendListMenu(player, "/shadowreports:ticket list ", previous, page, next);
					}
				}
					
				// Info message end
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, sender instanceof Player ? pluginManager.messageManager.getFooter() : pluginManager.messageManager.getFooterConsole())));
				return true;
					
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		case "note":
			// Permission check
			if (!sender.hasPermission("shadowreports.ticket.note")) {
				
				// Lack of permissions
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
			// Ticket ID not provided
			if (args.length == 1) {
				
				// Missing ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_id"))));
				return true;
			}
			
			// Verifying that it is an integer number
			if (!pluginManager.messageManager.isInt(args[1])) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
				return true;
			}
			
			// Checking for existence of ticket ID
			id = Integer.parseInt(args[1]);
			if (!pluginManager.existsTicket(id)) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
				return true;
			}
			
			// Final verification if the ticket is valid
			ticket = pluginManager.getTicket(id);
			if (!ticket.getState().equals(TicketState.OPEN)) {
				
				// Invalid ticket ID
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_ticket"))));
				return true;
			}
			
			// Note message not provided
			if (args.length == 2) {
				
				// Missing note message
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_note"))));
				return true;
			}
			
			// Composing the message
			message = "";
			for (int i = 2; i < args.length; i++) message += (message.equalsIgnoreCase("") ? "" : " ") + args[i];
			
			// Adding a note to the ticket
			pluginManager.commandExecuteManager.noteTicket(sender instanceof Player ? ((Player) sender) : null, ticket, message);
			return true;
			
		case "deletenote":
			// Permission check
			if (sender.hasPermission("shadowreports.staff") || sender.hasPermission("shadowreports.admin.deletenotes")) {
				
				// Ticket ID not provided
				if (args.length == 1) {
					
					// Missing ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_id"))));
					return true;
				}
				
				// Verifying that it is an integer number
				if (!pluginManager.messageManager.isInt(args[1])) {
					
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
					return true;
				}
				
				// Checking for existence of ticket ID
				id = Integer.parseInt(args[1]);
				if (!pluginManager.existsTicket(id)) {
					
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
					return true;
				}
				
				// Final verification if the ticket is valid
				ticket = pluginManager.getTicket(id);
				if (!ticket.getState().equals(TicketState.OPEN)) {
					
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_ticket"))));
					return true;
				}
				
				// Note ID not provided
				if (args.length == 2) {
					
					// Missing note ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_noteid"))));
					return true;
				}
				
				// Verifying that it is an integer number
				if (!pluginManager.messageManager.isInt(args[2])) {
					
					// Invalid note ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_noteid"))));
					return true;
				}
				
				// Ticket has no notes
				Integer noteid = Integer.parseInt(args[2]);
				if (ticket.getNotes().isEmpty()) {
					
					// Invalid note id
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_noteid"))));
					return true;
				}
				
				// Final verification if the note is valid
				Note note = ticket.getNote(noteid);
				if (note == null) {
					
					// Invalid note id
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_noteid"))));
					return true;
				}
				
				// Final verification if the note is valid
				if (note.isDeleted()) {
					
					// Invalid note id
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_noteid"))));
					return true;
				}
				
				// Regular staff without the special permission
				if (!sender.hasPermission("shadowreports.admin.deletenotes")) {
					
					// Reporter running the command
					Player player = (Player) sender;
					
					// Ticket submitted by console
					if (ticket.getReporter() == null) {
						
						// Player lacks permissions
						pluginManager.messageManager.messageFromFile(null, player, null, "no_permission");
						return true;
						
					// Player submitted the ticket so he can't delete its notes
					} else if (ticket.getReporter().getUUID().equals(player.getUniqueId())) {
							
						// Player lacks permissions
						pluginManager.messageManager.messageFromFile(null, player, null, "no_permission");
						return true;
					}
				}
				
				// Last sub-argument wasn't provided or its incorrect
				if (args.length < 4 || !args[3].equalsIgnoreCase("confirm")) {
					
					// Constructing confirmation message
					if (sender instanceof Player) {
						
						// Reporter running the command
						Player player = (Player) sender;
						// false marks this as a note confirmation; the comment branch passes true.
						pluginManager.messageManager.sendConfirmMessage(player, ticket, noteid, note.getNoter(), note.getMessage(), "/shadowreports:ticket deletenote " + ticket.getID() + " " + args[2] + " confirm", false);
						
					// Console sent the command
					} else sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHoldersConfirmMessage(pluginManager.dataManager.getMessages().getString("note_deletion_confirmation"), null, ticket, noteid, note.getNoter(), note.getMessage(), "/shadowreports:ticket deletenote " + ticket.getID() + " " + args[2] + " confirm")));
			
				// Deleting the note
				} else pluginManager.commandExecuteManager.deleteNoteTicket(sender instanceof Player ? ((Player) sender) : null, ticket, note);
				return true;
				
			} else {
				
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		// The message starts at index 1, because opening takes no ticket id.
		case "open":
			// Permission check
			if (sender.hasPermission("shadowreports.ticket.open")) {
				
				// Message not provided
				if (args.length == 1) {
					
					// Missing ticket message
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_message"))));
					return true;
				}
				
				// Checking that message have at least minimum words number
				if (args.length <= pluginManager.dataManager.getConfig().getInt("ticket.minimum_words")) {
					
					// Invalid ticket message
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_message"))));
					// args includes the word "open", so this requires at least
					// ticket.minimum_words words of message. With a minimum of 3, "open a b" has
					// length 3 and is rejected, while "open a b c" has length 4 and is accepted.
					return true;
				}
				
				// Composing the message
				message = "";
				for (int i = 1; i < args.length; i++) message += (message.equalsIgnoreCase("") ? "" : " ") + args[i];
				
				// Opening the ticket
				pluginManager.commandExecuteManager.openTicket(sender instanceof Player ? ((Player) sender) : null, message, null);
				return true;
				
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		case "reopen":
			// Permission check
			if (sender.hasPermission("shadowreports.ticket.reopen")) {
				
				// Ticket ID not provided
				if (args.length == 1) {
					
					// Missing ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("missing_id"))));
					return true;
				}
				
				// Verifying that it is an integer number
				if (!pluginManager.messageManager.isInt(args[1])) {
					
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
					return true;
				}
				
				// Checking for existence of ticket ID
				id = Integer.parseInt(args[1]);
				if (!pluginManager.existsTicket(id)) {
					
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
					return true;
				}
				
				// Final verification if the ticket is valid
				ticket = pluginManager.getTicket(id);
				// This check is the reverse of the other subcommands. Only a ticket that is not
				// OPEN can be reopened, and any other state is accepted.
				if (ticket.getState().equals(TicketState.OPEN)) {
							
					// Invalid ticket ID
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_ticket"))));
					return true;
				}
					
				// Reopening the ticket
				pluginManager.commandExecuteManager.reopenTicket(sender instanceof Player ? ((Player) sender) : null, ticket);
				return true;
					
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		case "read":
			// Permission check
			if (sender.hasPermission("shadowreports.staff") || sender.hasPermission("shadowreports.ticket.read")) {
				// With no ticket id, only shadowreports.staff gets the open-ticket list.
				// shadowreports.ticket.read alone reaches only the form with an id.
				if (args.length == 1) {
						
					// Staff
					if (sender.hasPermission("shadowreports.staff")) {
							
						// Request of listing all the opened tickets
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, sender instanceof Player ? pluginManager.messageManager.getHeader() : pluginManager.messageManager.getHeaderConsole())));
							
						// List of opened tickets
						List<Integer> tickets = pluginManager.openTickets;
							
						// List isnt retrievied yet
						if (tickets == null) sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_open_tickets"))));
							
						// Checking the size of tickets list
						else if (!tickets.isEmpty()) {
								
							// Displaying the tickets list
							for (int i = 0; i < tickets.size(); i++) {
									
								// Checking limit per page
								if (i >= ticketsPerPage) break;
									
								// Requested ticket
								Ticket t = pluginManager.getTicket(tickets.get(i));
									
								// Reporter running the command
								if (sender instanceof Player) {
									
									// Reporter running the command
									Player player = (Player) sender;
									pluginManager.messageManager.sendTicketReadListMessage(player, t);
										
								// Console sent the command
								} else sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, t, pluginManager.dataManager.getConfig().getString("ticket_in_readlist.text_staff"))));
							}
								
							// Multiple pages
							if (tickets.size() > ticketsPerPage) sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("ticketlist_continues"))));
								
						// No tickets opened
						} else sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_open_tickets"))));
						// The footer closes the block in all three cases: list not loaded, list
						// empty, or first page shown. Only the first ticketsPerPage open tickets
						// appear, and there is no page argument. ticketlist_continues flags that
						// more remain.
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, sender instanceof Player ? pluginManager.messageManager.getFooter() : pluginManager.messageManager.getFooterConsole())));
						return true;
							
					// Regular player / console
					} else {
							
						// Permission error
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
						return true;
					}
						
				// Ticket ID provided
				} else {
							
					// Verifying that it is an integer number
					if (!pluginManager.messageManager.isInt(args[1])) {
								
						// Invalid ticket ID
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
						return true;
					}
						
					// Checking for existence of ticket ID
					id = Integer.parseInt(args[1]);
					if (!pluginManager.existsTicket(id)) {
							
						// Invalid ticket ID
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_id"))));
						return true;
					}
						
					// Checking requested ticket
					ticket = pluginManager.getTicket(id);
						
					// Regular player
					if (sender instanceof Player && !sender.hasPermission("shadowreports.staff")) {
							
						// Reporter running the command
						Player player = (Player) sender;
						// Staff and the console skip this ownership check. Non-staff players may
						// read only tickets they reported. There is no state check, so closed
						// tickets can be read as well.
						if (ticket.getReporter() == null) {
								
							// Player lacks permissions
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
							return true;
								
						// Ticket doesnt belong to the player
						} else if (!ticket.getReporter().getUUID().equals(player.getUniqueId())) {
								
							// Player lacks permissions
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
							return true;
						}
					}
						
					// Reading the ticket
					pluginManager.commandExecuteManager.readTicket(sender instanceof Player ? ((Player) sender) : null, ticket);
					return true;
				}
			
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		case "synch":
			// Permission check
			if (sender.hasPermission("shadowreports.admin.synch")) {
				
				// Refreshing cache
				pluginManager.commandExecuteManager.synchData(sender instanceof Player ? ((Player) sender) : null);
				return true;
					
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		// "tp" and "tpo" share one path. The only difference is the flag passed to
		// teleportToTicket, which is true for "tpo".
		case "tp":
		case "tpo":
			// Reporter running the command
			if (!(sender instanceof Player)) {
					
				// Console cant teleport himself
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_console"))));
				return true;
			}
			
			// Reporter instance
			Player player = (Player) sender;
				
			// Teleporting to the proper location
			if (player.hasPermission("shadowreports.ticket.teleport")) {
					
				// Ticket ID not provided
				if (args.length == 1) {
						
					// Missing ticket ID
					pluginManager.messageManager.messageFromFile(player, player, null, "missing_id");
					return true;
				}
					
				// Verifying that it is an integer number
				if (!pluginManager.messageManager.isInt(args[1])) {
						
					// Invalid ticket ID
					pluginManager.messageManager.messageFromFile(player, player, null, "invalid_id");
					return true;
				}
					
				// Checking for existence of ticket ID
				id = Integer.parseInt(args[1]);
				if (!pluginManager.existsTicket(id)) {
						
					// Invalid ticket ID
					pluginManager.messageManager.messageFromFile(player, player, null, "invalid_id");
					return true;
				}
					
				// Requested ticket
				ticket = pluginManager.getTicket(id);
					
				// Ticket is not valid for teleportation
				if (ticket.getReporter() == null && ticket.getLocation().getX() == 0 && ticket.getLocation().getY() == 0 && ticket.getLocation().getZ() == 0 && ticket.getLocation().getYaw() == 0 && ticket.getLocation().getPitch() == 0) {
						
					// Ticket submitted by console has no location
					pluginManager.messageManager.messageFromFile(player, player, null, "console_teleport");
					// The teleport is refused only when there is no reporter and x, y, z, yaw and
					// pitch are all exactly 0. A reporterless ticket with any non-zero component
					// is passed on, and so is a player ticket at the origin.
					return true;
						
				// Proper ticket for teleporting
				} else {
					
					// Teleporting
					pluginManager.commandExecuteManager.teleportToTicket(player, ticket, args[0].equalsIgnoreCase("tpo"));
					return true;
				}
			
			} else {
					
				// Permission error
				pluginManager.messageManager.messageFromFile(player, player, null, "no_permission");
				return true;
			}
			
		case "history":
			// Permission check
			if (sender.hasPermission("shadowreports.ticket.history") || sender.hasPermission("shadowreports.admin.history")) {
				
				// Parameters
				UUID playerUuid = null;
				// pageNumber stays null when no page is given, which selects the last page below.
				String pageNumber = null;
				// When another player's history is read, the name is added to this base. Paging
				// links then keep pointing at the same player.
				String command = "/shadowreports:ticket history";
				
				// Types of command
				switch (args.length) {
				
				// Own history
				case 1:
					// Reporter running the command
					if (!(sender instanceof Player)) {
						
						// Console cant run it without passing necessary arguments
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_console"))));
						return true;
					}
						
					// Reporter instance
					player = (Player) sender;
					playerUuid = player.getUniqueId();
					break;
						
				// Own history with page number or reading someone else history but without page number
				case 2:
					// Page number
					if (pluginManager.messageManager.isInt(args[1])) {
						
						// Reporter running the command
						if (!(sender instanceof Player)) {
							
							// Console cant run it without passing necessary arguments
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_console"))));
							return true;
						}
							
						// Reporter instance
						player = (Player) sender;
						playerUuid = player.getUniqueId();
						// A numeric second argument is always read as a page of the sender's own
						// history. A reporter whose name is all digits can therefore only be
						// reached through the three-argument form.
						pageNumber = args[1];
					
					// Reading history of other player
					} else {
						
						// Admin-only command
						if (!sender.hasPermission("shadowreports.admin.history")) {
							
							// Permission error
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
							return true;
						}
						
						// Reporters present to read from
						for (Reporter r : pluginManager.reporters.values()) if (r.getName().equalsIgnoreCase(args[1])) playerUuid = r.getUUID();
						
						// Reporter not founded
						if (playerUuid == null) {
							
							// Unknown player
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("unknown_player"))));
							// Names match case-insensitively across every cached reporter. If
							// several match, the last one iterated is used.
							return true;
						}
						
						// Command modifications
						command += " " + args[1];
					}
					break;
					
				// Certain player history and page number
				default:
					// Admin-only command
					if (!sender.hasPermission("shadowreports.admin.history")) {
									
						// Permission error
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
						return true;
					}
								
					// Reporters present to read from
					for (Reporter r : pluginManager.reporters.values()) if (r.getName().equalsIgnoreCase(args[1])) playerUuid = r.getUUID();
								
					// Reporter not founded
					if (playerUuid == null) {
									
						// Unknown player
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("unknown_player"))));
						return true;
					}
								
					// Command modifications
					command += " " + args[1];
					// In the three-or-more form, args[1] is the name and args[2] the page, and
					// anything after is ignored. The page is only checked for being a positive
					// integer in range further down.
					pageNumber = args[2];
				}
				
				// Fetching all tickets belonging to a player
				List<Integer> IDs = new ArrayList<>();
				// The filtered list keeps the order of pluginManager.ticketIDs. Tickets with no
				// reporter never appear in anyone's history.
				for (Integer ticket_id : pluginManager.ticketIDs) {
					
					// Current ticket
					Ticket t = pluginManager.tickets.get(ticket_id);
					
					// Reporter exists and ticket owner is requested player
					if (t.getReporter() != null) if (t.getReporter().getUUID().equals(playerUuid)) IDs.add(ticket_id);
				}
				
				// No tickets
				if (!(IDs.size() > 0)) {
					
					// Informing
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_player_tickets"))));
					return true;
				}
					
				// Page completed or partically
				Integer page = ((IDs.size() - 1) / ticketsPerPage) + 1;
				if (pageNumber != null) {
					
					// Fetched tickets
					if (IDs != null) {
						
						// Verifying that it is an integer number
						if (!pluginManager.messageManager.isInt(pageNumber)) {
							
							// Invalid page number
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_page"))));
							return true;
						}
						
						// Valid page number
						if (Integer.parseInt(pageNumber) <= 0 || IDs.size() <= ((Integer.parseInt(pageNumber) - 1) * ticketsPerPage)) {
							
							// Invalid page number
							sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("invalid_page"))));
							return true;
						}
						
						// Storing the page
						page = Integer.parseInt(pageNumber);
					}
				}
				
				// Next pages
				Integer previous = page - 1;
				Integer next = page + 1;
				
				// First page
				if (page <= 1) previous = -1;
				// Same -1 convention and page arithmetic as in the list subcommand.
				if (IDs.size() <= (page * ticketsPerPage)) next = -1;
				
				// Info message start
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, sender instanceof Player ? pluginManager.messageManager.getHeader() : pluginManager.messageManager.getHeaderConsole())));
				
				// Fetched tickets
				if (IDs != null) {
					
					// Printing tickets
					for (int i = ((page - 1) * ticketsPerPage); i < (page * ticketsPerPage) && i != IDs.size(); i++) {
						
						// Requested ticket
						ticket = pluginManager.getTicket(IDs.get(i));
						if (ticket != null) {
							
							// Reporter running the command
							if (sender instanceof Player) {
								
								// Reporter running the command
								player = (Player) sender;
								pluginManager.messageManager.sendTicketListMessage(player, ticket);
							
							// Console sent the command
							} else sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_list.text_staff"))));
						}
					}
					
					// Reporter running the command
					if (sender instanceof Player) {
						
						// Reporter running the command
						player = (Player) sender;
						// The prefix carries the target name when one was given, as in
						// "/shadowreports:ticket history <name> ", so page links stay on that
						// player.
						pluginManager.messageManager.sendListMenu(player, command + " ", previous, page, next);
					}
				}
					
				// Info message end
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, sender instanceof Player ? pluginManager.messageManager.getFooter() : pluginManager.messageManager.getFooterConsole())));
				return true;
					
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		// The branch needs shadowreports.staff but refuses players, so only the console can run
		// it. A bare call only prints the confirmation text.
		case "cleardata":
			// Permission check
			if (sender.hasPermission("shadowreports.staff")) {
				
				// Reporter running the command
				if (sender instanceof Player) {
						
					// Console-only command
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("only_console"))));
					return true;
					
				// Console sent the command
				} else {
						
					// Confirmation message not provided
					if (args.length == 1) {
						
						// Header and footer
						sender.sendMessage(pluginManager.messageManager.getHeaderConsole());
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("clear_data_confirmation"))));
						sender.sendMessage(pluginManager.messageManager.getFooterConsole());
						return true;
					}
						
					// Confirmed deletion command
					if (args.length >= 2) if (args[1].equalsIgnoreCase("confirm")) pluginManager.commandExecuteManager.clearData();
					// Any second argument other than "confirm" ends here without a reply.
					return true;
				}
					
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		// The readiness gate lets this through while the stored data is outdated, so it can run
		// before the plugin is ready.
		case "upgrade":
			// Permission check
			if (sender.hasPermission("shadowreports.staff")) {
				
				// Reporter running the command
				if (sender instanceof Player) {
						
					// Console-only command
					sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("only_console"))));
					return true;
					
				// Console sent the command
				} else {
						
					// Confirmation message not provided
					if (args.length == 1) {
						
						// Header and footer
						sender.sendMessage(pluginManager.messageManager.getHeaderConsole());
						sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("upgrade_data_confirmation"))));
						sender.sendMessage(pluginManager.messageManager.getFooterConsole());
						return true;
					}
						
					// Confirmed upgrade command
					if (args.length >= 2) if (args[1].equalsIgnoreCase("confirm")) pluginManager.upgradeOutdatedData();
					// Any second argument other than "confirm" ends here without a reply.
					return true;
				}
					
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		// This is the only subcommand the readiness gate passes even without a database
		// connection.
		case "reload":
			// Permission check
			if (sender.hasPermission("shadowreports.admin.reload")) {
				
				// Reloading the plugin
				pluginManager.commandExecuteManager.reloadPlugin(sender instanceof Player ? ((Player) sender) : null);
				return true;
			
			} else {
					
				// Permission error
				sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("no_permission"))));
				return true;
			}
			
		// The switch matches subcommand names case-sensitively, so "Reload", "TP" or "Comment" end
		// up here. The readiness gate above compares with equalsIgnoreCase, so "Reload" passes
		// that gate and is still refused here.
		default:
			// Unknown command
			sender.sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("wrong_usage_ticket"))));
			return true;
		}
	}
}
