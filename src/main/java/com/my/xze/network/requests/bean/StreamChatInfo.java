/*
 * code and message are public, but chatInfo can only be read, so JSON reading must fill it.
 */
package com.my.xze.network.requests.bean;

/**
 * One streamed event of an answer: its code, a message, and the chunk of answer text.
 */
public class StreamChatInfo {
    public int code;
    public String message;
    private String chatInfo;

    public String getChatInfo() {
        return chatInfo;
    }
}
