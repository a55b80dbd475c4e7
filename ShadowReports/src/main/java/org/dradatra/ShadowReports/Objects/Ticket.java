/*
 * Models one report ticket: its reporter, server, time, location, world name, state and message,
 * plus id-keyed maps of comments and notes. New comments and notes are accepted only while the
 * state is OPEN. Each new entry is numbered from the map's current size. The constructor keeps the
 * maps it is given, so the caller shares them with the ticket, while the setters copy their
 * argument into fresh HashMaps.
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
     * These empty maps are always replaced by the constructor's arguments.
     */
    private Map<Integer, Comment> comments = new HashMap<>();
    private Map<Integer, Note> notes = new HashMap<>();

    public Ticket(Integer id, Reporter reporter, Server server, Date time, Location location, String worldName, TicketState state, String message, Map<Integer, Comment> comments, Map<Integer, Note> notes) {
        this.id = id;
        this.reporter = reporter;
        this.server = server;
        this.time = time;
        this.location = location;
        this.worldName = worldName;
        this.state = state;
        this.message = message;
        this.comments = comments;
        this.notes = notes;
    }

    public Integer getID() {
        return id;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public Server getServer() {
        return server;
    }

    public Date getTime() {
        return time;
    }

    public Location getLocation() {
        return location;
    }

    public String getWorldName() {
        return worldName;
    }

    public TicketState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the live map, so changes made to it show up in this ticket.
     */
    public Map<Integer, Comment> getComments() {
        return comments;
    }

    /**
     * Yields null when no comment has the given id, including when the map is empty.
     */
    public Comment getComment(Integer id) {
        if (!comments.isEmpty() && comments.containsKey(id)) {
            return comments.get(id);
        }
        return null;
    }

    public Map<Integer, Note> getNotes() {
        return notes;
    }

    public Note getNote(Integer id) {
        if (!notes.isEmpty() && notes.containsKey(id)) {
            return notes.get(id);
        }
        return null;
    }

    public void setState(TicketState state) {
        this.state = state;
    }

    /**
     * Returns 0 and leaves the map unchanged when the ticket is not OPEN.
     */
    public Integer addComment(String name, String comment) {
        if (state != TicketState.OPEN) {
            return 0;
        }
        Integer comment_id = 1;
        if (!comments.isEmpty()) {
            // The new id is one past the entry count: with comments 1 and 2 stored, size is 2 and
            // the new comment gets id 3.
            comment_id = comments.size() + 1;
        }
        comments.put(comment_id, new Comment(comment_id, name, comment, false));
        return comment_id;
    }

    public void setComments(Map<Integer, Comment> comments) {
        // Copies the given map, so later changes to the caller's map do not reach this ticket.
        this.comments = new HashMap<>(comments);
    }

    public Integer addNote(String name, String note) {
        if (state != TicketState.OPEN) {
            return 0;
        }
        Integer note_id = 1;
        if (!notes.isEmpty()) {
            // Numbered like comments: an empty map gives 1, and three stored notes give 4.
            note_id = notes.size() + 1;
        }
        notes.put(note_id, new Note(note_id, name, note, false));
        return note_id;
    }

    public void setNotes(Map<Integer, Note> notes) {
        this.notes = new HashMap<>(notes);
    }

}
