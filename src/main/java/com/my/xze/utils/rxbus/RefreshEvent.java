/*
 * Event object whose type string tells subscribers of the "refresh" tag which refresh to run.
 */
package com.my.xze.utils.rxbus;

/**
 * Posted on the bus under the tag "refresh"; type says what to refresh.
 */
public class RefreshEvent {
    public String type;

    public RefreshEvent(String type) {
        this.type = type;
    }
}
