/*
 * The lifecycle states that PlaylistFile and PlaylistExpander move through while working.
 */
package com.li.rai2017;

/** The state of a playlist file or expander task. */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    CANCELLED,
    FAILED
}
