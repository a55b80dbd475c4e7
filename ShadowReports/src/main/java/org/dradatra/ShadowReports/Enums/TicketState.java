/*
 * Lists the three states a ticket can hold: open, report, closed.
 */
package org.dradatra.ShadowReports.Enums;

public enum TicketState {
    OPEN,
    REPORT,
    CLOSED
}
