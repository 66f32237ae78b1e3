/*
 * Stand-in for the Shiplog API (a server that cannot be had here): a small HTTPS server with the two calls
 * the client makes, GET /ShiplogAPI/SetPTVesselState and POST /ShiplogAPI/AddPublicTransportationDeviationRegistration.
 * It accepts the token (?token=) or the Basic user and password it was started with, answers 200 and prints each call.
 * Start: java ShiplogApiStandIn <port> <keystore> <keystore password> (<token> | <user> <password>)
 */
package com.belvera.stubs.shiplog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShiplogApiStandIn {

    private static String token = null;
    private static String basicAuth = null;

    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 5) {
            System.out.println("Usage: ShiplogApiStandIn <port> <keystore> <keystore password> (<token> | <user> <password>)");
            return;
        }
        if (args.length == 4) {
            token = args[3];
        } else {
            basicAuth = "Basic " + Base64.getEncoder().encodeToString((args[3] + ":" + args[4]).getBytes(StandardCharsets.UTF_8));
        }
        char[] pass = args[2].toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(args[1]), pass), pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ShiplogApiStandIn::handle);
        server.start();
        System.out.println("[INFO] " + new Date(System.currentTimeMillis()).toString() + " Shiplog API stand-in listening on https://localhost:" + args[0] + "/ShiplogAPI/");
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code;
            if (!path.equals("/ShiplogAPI/SetPTVesselState") && !path.equals("/ShiplogAPI/AddPublicTransportationDeviationRegistration")) {
                code = 404;
            } else if (token != null ? !token.equals(param(query, "token")) : !basicAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else {
                code = 200;
            }
            String shownQuery = query.replaceAll("(^|&)token=[^&]*", "$1token=***");
            System.out.println("[" + (code == 200 ? "INFO" : "WARNING") + "] " + new Date(System.currentTimeMillis()).toString() + " " + ex.getRequestMethod() + " " + path
                    + (shownQuery.isEmpty() ? "" : "?" + shownQuery) + " -> " + code + (code == 200 && !body.isEmpty() ? "\n" + body : ""));
            byte[] reply = (code == 200 ? "OK" : code == 401 ? "Unauthorized" : "Not found").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
