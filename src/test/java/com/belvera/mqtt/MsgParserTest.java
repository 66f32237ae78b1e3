package com.belvera.mqtt;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MsgParserTest {

    @Test
    void everyParserGivesNullOnAPayloadItCannotRead() throws Exception {
        String[] bad = {"", "not json", "[1, 2]", "{\"latitudeDegree\": 59.9, ", "{}", "{\"open\": \"maybe\", \"eventTimestamp\": \"x\"}"};
        int parsers = 0;
        for (Method m : MsgParser.class.getMethods()) {
            if (!m.getName().startsWith("parse"))
                continue;
            parsers++;
            for (String payload : bad)
                assertNull(m.invoke(MsgParser.getInstance(), payload), m.getName() + "(" + payload + ")");
        }
        assertEquals(20, parsers);
    }
}
