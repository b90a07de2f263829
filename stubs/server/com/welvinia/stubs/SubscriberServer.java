/* Stand-in for the subscriber server, a sign-in service that can't be had here (see
 * README.md): on 127.0.0.1:18081 it logs in the accounts of stubs/accounts.properties and
 * answers hasAccess. Subscriptions are a purchase check: it answers "no access" to every account
 * that is not in SUBSCRIBERS, which starts empty and which only tests fill. */
package com.welvinia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SubscriberServer {
    static final int PORT = 18081;
    /** User names whose subscription is paid up. */
    public static final Set<String> SUBSCRIBERS = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> sTokens = new ConcurrentHashMap<>();
    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = FeedServer.serve(PORT, SubscriberServer::handle);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = FeedServer.parseQuery(exchange.getRequestURI().getRawQuery());
        String answer;
        if (!exchange.getRequestURI().getPath().equals("/iws")) {
            FeedServer.send(exchange, 200, "text/html",
                    "<html><body>Subscribe to watch every video.</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("login".equals(query.get("cmd"))) {
            Properties accounts = new Properties();
            try (Reader reader = new FileReader("stubs/accounts.properties")) {
                accounts.load(reader);
            }
            String user = String.valueOf(query.get("Username"));
            if (accounts.containsKey(user) && accounts.getProperty(user).equals(query.get("Password"))) {
                String token = UUID.randomUUID().toString();
                sTokens.put(token, user);
                answer = "<authtoken>" + token + "</authtoken>";
            } else {
                answer = "<error>Wrong user name or password.</error>";
            }
        } else if ("hasAccess".equals(query.get("cmd"))) {
            String user = sTokens.get(String.valueOf(query.get("AuthToken")));
            answer = "<access>" + (user != null && SUBSCRIBERS.contains(user) ? 1 : 0) + "</access>";
        } else {
            answer = "<error>Unknown command.</error>";
        }
        FeedServer.send(exchange, 200, "text/xml",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>" + answer + "</response>\n").getBytes(StandardCharsets.UTF_8));
    }
}
