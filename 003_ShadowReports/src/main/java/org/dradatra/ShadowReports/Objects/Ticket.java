/*
 * Holds one report in memory: who filed it, on which server, when and where, its state and
 * message, and its numbered comments and notes. Comments and notes can be added only while the
 * state is OPEN. Each new one takes the next number after the current count, and the caller gets
 * that number back to persist or show it.
 */
package org.dradatra.ShadowReports.Objects;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.dradatra.ShadowReports.Enums.TicketState;

public class Ticket {
	
	private Integer id;
	private Reporter reporter;
	private Server server;
	private Date time;
	private Location location;
	private String worldName;
	private TicketState state;
	private String message;
	/**
	 * Keyed by comment number; the constructor replaces this starting map with the one it is
	 * given.
	 */
	private Map<Integer, Comment> comments = new HashMap<Integer, Comment>();
	private Map<Integer, Note> notes = new HashMap<Integer, Note>();
	
	public Ticket(Integer id, Reporter reporter, Server server, Date time, Location location, String worldName, TicketState state, String message, 
			Map<Integer, Comment> comments, Map<Integer, Note> notes) {
		this.id = id;
		this.reporter = reporter;
		this.server = server;
		this.time = time;
		this.location = location;
		this.worldName = worldName;
		this.state = state;
		this.message = message;
		// The maps passed in are kept by reference, so later additions also show up in the
		// caller's map.
		this.comments = comments;
		this.notes = notes;
	}
	
	public Integer getID() { return this.id; }
	public Reporter getReporter() { return this.reporter; }
	public Server getServer() { return this.server; }
	public Date getTime() { return this.time; }
	public Location getLocation() { return this.location; }
	public String getWorldName() { return this.worldName; }
	public TicketState getState() { return this.state; }
	public String getMessage() { return this.message; }
	
	public Map<Integer, Comment> getComments() { return this.comments; }
	/**
	 * Returns null when no comment has this number.
	 */
	public Comment getComment(Integer id) { if (!this.comments.isEmpty() && this.comments.containsKey(id)) return this.comments.get(id); else return null; }
	public Map<Integer, Note> getNotes() { return this.notes; }
	public Note getNote(Integer id) { if (!this.notes.isEmpty() && this.notes.containsKey(id)) return this.notes.get(id); else return null; }
	
	public void setState(TicketState state) {
		this.state = state;
	}
	
	public Integer addComment(String name, String comment) {
		// A return of 0 signals that nothing was added, since real numbers start at 1.
		if (this.state != TicketState.OPEN) { return 0; }
		Integer comment_id = 1;
		if (!this.comments.isEmpty()) {
			// Numbering follows the map size, so with 3 comments stored the new one gets 4.
			comment_id = this.comments.size()+1;
		}
		this.comments.put(comment_id, new Comment(comment_id, name, comment, false));
		return comment_id;
	}
	
	public Integer addNote(String name, String note) {
		if (this.state != TicketState.OPEN) { return 0; }
		Integer note_id = 1;
		if (!this.notes.isEmpty()) {
			note_id = this.notes.size()+1;
		}
		this.notes.put(note_id, new Note(note_id, name, note, false));
		return note_id;
	}

}
