/*
 * Every field is private with no setter, so only reflective JSON reading fills them. The untyped
 * results list gets whatever the reader makes of each element, such as maps or numbers.
 */
package com.my.xze.network.requests.bean;

import java.util.List;

/**
 * The error shape of a streamed event: a code, a message and the results in its data.
 */
public class StreamChatErrInfo {
    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Object> results;

        public List<Object> getResults() {
            return results;
        }
    }
}
