/*
 * Chat row whose role is fixed at construction. content starts null, and ChatAdapter treats null
 * as empty while typing. The sensitive flag defaults to false until set.
 */
package com.my.xze.network.requests.bean;

/**
 * One chat row: its role ("user", "assistant" or "load") and its text. Rows marked sensitive stay
 * out of the context that is sent with a question.
 */
public class StreamInfo {
    private String role;
    private String content;
    private boolean sensitiveWords;

    public StreamInfo(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }

    /**
     * Null until setContent is called.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSensitiveWords() {
        return sensitiveWords;
    }

    public void setSensitiveWords(boolean sensitiveWords) {
        this.sensitiveWords = sensitiveWords;
    }
}
