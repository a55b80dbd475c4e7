/*
 * Holds one staff note of a ticket: its id, the author's name returned by getNoter, the text and a
 * deleted flag. Nothing in the class clears the flag once delete has set it, so a deleted note
 * keeps its id and text.
 */
package org.dradatra.ShadowReports.Objects;

public class Note {

    private Integer id;
    private String name;
    private String note;
    private Boolean deleted;

    public Note(Integer id, String name, String note, Boolean deleted) {
        this.id = id;
        this.name = name;
        this.note = note;
        this.deleted = deleted;
    }

    public Integer getID() {
        return id;
    }

    public String getNoter() {
        return name;
    }

    public String getMessage() {
        return note;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    /**
     * Only sets the flag, as with comments.
     */
    public void delete() {
        deleted = true;
    }

}
