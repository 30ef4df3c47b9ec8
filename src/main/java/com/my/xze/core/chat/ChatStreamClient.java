/*
 * Keeps one shared OkHttp client and opens a server-sent-events stream per request. The JSON body
 * is posted to the configured server's /chat path, and each event, close or failure is relayed to
 * the given StreamListener. OkHttp makes these callbacks on its own threads, so listeners must
 * post any UI work to the main thread. cancel stops the newest stream and marks it, so the failure
 * that follows is reported as a close.
 */
package com.my.xze.core.chat;

import com.my.xze.App;
import com.my.xze.R;
import com.my.xze.core.callback.StreamListener;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

/**
 * Posts the chat history to the chat server's /chat and hands each streamed event to a
 * StreamListener. The server's address is the string resource chat_server_url.
 */
public class ChatStreamClient {
    private static final ChatStreamClient INSTANCE = new ChatStreamClient();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * The newest stream; each request replaces it, so cancel reaches only that one.
     */
    private EventSource eventSource;
    /**
     * The stream that cancel last stopped, compared by identity in onFailure.
     */
    private EventSource cancelled;

    public static ChatStreamClient getInstance() {
        return INSTANCE;
    }

    public void request(String json, StreamListener listener) {
        // Needs App.instance, which App.onCreate sets.
        Request request = new Request.Builder()
                .url(App.instance.getString(R.string.chat_server_url) + "/chat")
                .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")))
                .build();
        eventSource = EventSources.createFactory(client).newEventSource(request, new EventSourceListener() {
            @Override
            public void onEvent(EventSource source, String id, String type, String data) {
                listener.onEvent(source, id, type, data);
            }

            @Override
            public void onClosed(EventSource source) {
                listener.onClose();
            }

            @Override
            public void onFailure(EventSource source, Throwable t, Response response) {
                // A stream that the user cancelled ends as closed.
                if (source == cancelled) {
                    listener.onClose();
                } else {
                    listener.onFailed();
                }
            }
        });
    }

    public void cancel() {
        if (eventSource != null) {
            // Marked before cancel() so the failure callback that follows finds the mark, even if
            // it runs at once.
            cancelled = eventSource;
            eventSource.cancel();
        }
    }
}
