/*
 * Holds one comment on a ticket: its number, the commenter's name, the message and a deleted flag.
 */
package org.dradatra.ShadowReports.Objects;

public class Comment {

    private Integer id;
    private String name;
    private String comment;
    private Boolean deleted;

    public Comment(Integer id, String name, String comment, Boolean deleted) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.deleted = deleted;
    }

    public Integer getID() {
        return id;
    }

    public String getCommenter() {
        return name;
    }

    public String getMessage() {
        return comment;
    }

    public Boolean isDeleted() {
        return deleted;
    }

    /**
     * Only sets the flag and keeps the entry, so its id, commenter and message can still be read.
     */
    public void delete() {
        deleted = true;
    }

}
