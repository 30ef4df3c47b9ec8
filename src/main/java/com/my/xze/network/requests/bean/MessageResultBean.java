/*
 * result is private and has no setter, so only reflection can fill it.
 */
package com.my.xze.network.requests.bean;

/**
 * A message that is itself JSON holding a result text.
 */
public class MessageResultBean {
    private String result;

    public String getResult() {
        return result;
    }
}
