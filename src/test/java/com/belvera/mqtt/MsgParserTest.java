/*
 * Tests the parser singleton: each public method whose name starts with "parse" is called by
 * reflection with unreadable payloads and must return null, and the audio message parser maps an
 * absent optional key to an empty Optional but rejects a message lacking a required key.
 */
package com.belvera.mqtt;

import com.belvera.mqtt.entities.AudioInfo;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MsgParserTest {

    @Test
    void everyParserGivesNullOnAPayloadItCannotRead() throws Exception {
        // The payloads are empty text, non-JSON, an array, a truncated object, an empty object and
        // an object with fields of the wrong type.
        String[] bad = {"", "not json", "[1, 2]", "{\"latitudeDegree\": 59.9, ", "{}", "{\"open\": \"maybe\", \"eventTimestamp\": \"x\"}"};
        int parsers = 0;
        for (Method m : MsgParser.class.getMethods()) {
            if (!m.getName().startsWith("parse"))
                continue;
            parsers++;
            for (String payload : bad)
                assertNull(m.invoke(MsgParser.getInstance(), payload), m.getName() + "(" + payload + ")");
        }
        // Fails when a parse-named public method is added or removed.
        assertEquals(20, parsers);
    }

    @Test
    void eiAudioWithoutAnOptionalKeyIsReadButAMissingRequiredKeyIsNot() {
        String audio = "{\"encoding\":\"MP3\",\"content\":\"SUQzBA==\",\"output\":\"EXTERNAL\",\"volume\":1.0}";
        String message = "{\"eventTimestamp\":1,\"expiresAt\":2,\"playAt\":1,\"id\":\"a1\",\"audio\":[" + audio + "]}";
        AudioInfo a = MsgParser.getInstance().parseEIAudio(message).getAudio().get(0);
        assertEquals(Optional.empty(), a.getContentURL());
        assertEquals(Optional.of("SUQzBA=="), a.getContent());
        assertEquals("EXTERNAL", a.getOutput());
        // Dropping only "output" makes the whole message come back null.
        assertNull(MsgParser.getInstance().parseEIAudio(message.replace("\"output\":\"EXTERNAL\",", "")));
    }
}
