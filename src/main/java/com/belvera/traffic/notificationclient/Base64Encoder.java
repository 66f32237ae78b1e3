package com.belvera.traffic.notificationclient;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a string (UTF-8), used for the Basic authorization header.
 */
public class Base64Encoder {

    private String input;

    public Base64Encoder(String input) {
        this.input = input;
    }

    public String processString() {
        return Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8));
    }
}
