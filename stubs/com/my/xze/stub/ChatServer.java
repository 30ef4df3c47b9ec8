/*
 * Stands in for the app's chat server (which cannot be had), run in-process by the
 * tests and the start command; no model is rebuilt. POST /chat streams Server-Sent
 * Events, POST /ocr reads a picture's text with tesseract.
 */
package com.my.xze.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class ChatServer {

    static final String[] REFUSED = {"违禁", "forbidden"};

    private static HttpServer server;

    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "chat-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", ChatServer::handle);
            // the dispatcher thread takes its daemon flag from the thread that starts it
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (BindException e) {
            // port taken: the server already runs (maybe from another class loader)
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (post && path.equals("/chat")) {
                chat(ex);
            } else if (post && path.equals("/ocr")) {
                ocr(ex);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void chat(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String question = "";
        for (JsonElement row : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject o = row.getAsJsonObject();
            if (o.has("role") && o.has("content") && "user".equals(o.get("role").getAsString())) {
                question = o.get("content").getAsString();
            }
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (String word : REFUSED) {
            if (question.contains(word)) {
                JsonObject e = new JsonObject();
                e.addProperty("code", "406");
                e.addProperty("message", "问题违反内容规定，无法回答");
                send(out, e);
                return;
            }
        }
        if (question.contains("error") || question.contains("报错")) {
            JsonObject result = new JsonObject();
            result.addProperty("result", "服务器无法回答这个问题");
            JsonObject e = new JsonObject();
            e.addProperty("code", 400);
            e.addProperty("message", result.toString());
            send(out, e);
            return;
        }
        String answer = "你问的是：" + question + "。这是助手的回答。";
        int[] cps = answer.codePoints().toArray();
        for (int i = 0; i < cps.length; i += 3) {
            JsonObject e = new JsonObject();
            e.addProperty("code", 200);
            e.addProperty("chatInfo", new String(cps, i, Math.min(3, cps.length - i)));
            send(out, e);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }

    private static void send(OutputStream out, JsonObject event) throws IOException {
        out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void ocr(HttpExchange ex) throws IOException {
        Path file = Files.createTempFile("ocr", ".img");
        String text;
        try {
            Files.write(file, ex.getRequestBody().readAllBytes());
            Process p = new ProcessBuilder("tesseract", file.toString(), "stdout", "-l", "chi_sim+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            p.waitFor();
        } catch (InterruptedException e) {
            text = "";
        } finally {
            Files.deleteIfExists(file);
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        ex.getResponseBody().write(text.getBytes(StandardCharsets.UTF_8));
    }
}
