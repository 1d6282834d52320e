// Stand-in for the game's app server (not the game's server): a small HTTP server on the address of
// R.string.app_server_url that tells the user behind an access token, from the accounts that it is given.
package com.rongda.kbiao3d.qihu.appserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppServer {
    /**
     * Serves address (http://host:port/path) until stop(0).
     * Each account is "token,id,name,avatar"; GET path?access_token=… answers {"error_code":0,"data":{id,name,avatar}}
     * for a known token, and {"error_code":1,"error":…} for any other.
     */
    public static HttpServer start(String address, String... accounts) throws IOException {
        final Map<String, String[]> users = new HashMap<String, String[]>();
        for (String account : accounts) {
            String[] fields = account.split(",", 4);
            users.put(fields[0], fields);
        }
        URI uri = URI.create(address);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            String token = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("access_token=")) {
                    token = URLDecoder.decode(param.substring(13), StandardCharsets.UTF_8);
                }
            }
            String[] user = users.get(token);
            String answer;
            try {
                answer = user == null
                        ? new JSONObject().put("error_code", 1).put("error", "unknown access_token").toString()
                        : new JSONObject().put("error_code", 0).put("data", new JSONObject().put("id", user[1])
                                .put("name", user[2]).put("avatar", user.length > 3 ? user[3] : "")).toString();
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
