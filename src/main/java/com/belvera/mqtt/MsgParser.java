/*
 * Converts between MQTT JSON payloads and the entity classes, with one parseX/fromX pair per
 * message type. Each parseX hands a lambda to the shared parse wrapper. That wrapper turns the
 * payload into a JsonObject and, whenever the JSON parse or the lambda throws, logs a warning and
 * returns null. The lambdas pull values through get, str, opt, dbl and lng, which decide what a
 * missing key or a JSON null means. Each fromX builds a fresh JsonObject holding the keys its
 * parseX reads.
 */
package com.belvera.mqtt;

import com.belvera.mqtt.entities.AssignmentAttempt;
import com.belvera.mqtt.entities.AssignmentAttemptRejection;
import com.belvera.mqtt.entities.AudioInfo;
import com.belvera.mqtt.entities.CurrentDestinationDisplay;
import com.belvera.mqtt.entities.DPIArriving;
import com.belvera.mqtt.entities.Door;
import com.belvera.mqtt.entities.EIAudio;
import com.belvera.mqtt.entities.ExternalTripMeta;
import com.belvera.mqtt.entities.InternalCurrentConnection;
import com.belvera.mqtt.entities.InternalLastVisitedManueverZone;
import com.belvera.mqtt.entities.InternalLastVisitedPassengerZone;
import com.belvera.mqtt.entities.InternalLeftQuay;
import com.belvera.mqtt.entities.InternalPlayAudio;
import com.belvera.mqtt.entities.InternalPlayVideo;
import com.belvera.mqtt.entities.InternalSilencePA;
import com.belvera.mqtt.entities.InternalVesselStatic;
import com.belvera.mqtt.entities.Location;
import com.belvera.mqtt.entities.Notification;
import com.belvera.mqtt.entities.SignOff;
import com.belvera.mqtt.entities.SignOn;
import com.belvera.mqtt.entities.WeatherAtLocation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * JSON of the MQTT entities: one object per entity, keys are the labels of the entity's toString(),
 * timestamps in epoch milliseconds. parseX returns null on a payload it cannot read.
 */
public class MsgParser {

    /**
     * Created lazily by getInstance; the private constructor makes that the only way to obtain
     * one. The parser holds no other state, so every caller shares this one instance.
     */
    private static MsgParser theInstance = null;

    public static MsgParser getInstance() {
        if (theInstance == null)
            theInstance = new MsgParser();

        return theInstance;
    }

    private MsgParser() {
    }

    /**
     * Builds one entity from an already parsed object. Any exception it throws is caught by parse,
     * which then returns null instead of an entity.
     */
    private interface Reader<T> {
        T read(JsonObject o);
    }

    /**
     * Parses the payload as JSON, requires the top level to be an object, then applies the reader.
     * Several failures all end in the catch: JsonParser throws on malformed text, getAsJsonObject
     * throws when the top level is an array, a primitive or JSON null, and the reader throws on a
     * missing key or a wrongly typed value. Callers therefore get either a fully built entity or
     * null, never a partly filled one.
     */
    private <T> T parse(String payload, Reader<T> reader) {
        try {
            return reader.read(JsonParser.parseString(payload).getAsJsonObject());
        } catch (Exception e) {
            // The whole payload goes to standard output with a local-time stamp; the caller only
            // sees the null.
            System.out.println("[WARNING] " + new Date(System.currentTimeMillis()).toString() + " Could not parse MQTT payload: " + payload);
            return null;
        }
    }

    //a missing key makes the payload unreadable, a JSON null gives null
    private static JsonElement get(JsonObject o, String key) {
        // JsonObject.get returns Java null only for an absent key. A present JSON null comes back
        // as JsonNull and passes this check, but a getter called directly on it, such as
        // getAsLong, then throws. For fields read that way, a JSON null is as unreadable as a
        // missing key.
        JsonElement e = o.get(key);
        if (e == null)
            throw new IllegalArgumentException("Missing key " + key);
        return e;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = get(o, key);
        // Example: {"name":null} gives null, {"name":"A"} gives "A", and {} throws through get. A
        // number such as 5 comes back as its text "5".
        return e.isJsonNull() ? null : e.getAsString();
    }

    //an absent key of an Optional field reads as a JSON null
    private static Optional<String> opt(JsonObject o, String key) {
        // o.has is checked first so that an absent key never reaches get and throws. A present
        // string gives Optional.of; a present JSON null or an absent key gives Optional.empty.
        return Optional.ofNullable(o.has(key) ? str(o, key) : null);
    }

    private static Double dbl(JsonObject o, String key) {
        JsonElement e = get(o, key);
        // Follows the same null rule as str, for nullable numbers such as the wind values. A
        // present non-numeric text makes getAsDouble throw, so the payload parses to null.
        return e.isJsonNull() ? null : e.getAsDouble();
    }

    private static Long lng(JsonObject o, String key) {
        JsonElement e = get(o, key);
        // Nullable long, used for the eventTimestamp of sign-on and sign-off payloads, which may
        // be JSON null.
        return e.isJsonNull() ? null : e.getAsLong();
    }

    /**
     * All nine keys are required and none may be JSON null, because each is read directly with a
     * getAsX call.
     */
    public Location parseLocation(String payload) {
        return parse(payload, o -> new Location(get(o, "latitudeDegree").getAsDouble(), get(o, "longitudeDegree").getAsDouble(),
                get(o, "altitude").getAsDouble(), get(o, "speedOverGround").getAsDouble(), get(o, "trackDegreeTrue").getAsDouble(),
                get(o, "signalQuality").getAsInt(), get(o, "numberOfSatellites").getAsInt(), get(o, "hdop").getAsDouble(),
                get(o, "fixDateTime").getAsLong()));
    }

    /**
     * Writes the same nine keys parseLocation reads; the heading goes under trackDegreeTrue and
     * gethDop under hdop, so these names must stay in step with parseLocation.
     */
    public String fromLocation(Location l) {
        JsonObject o = new JsonObject();
        o.addProperty("latitudeDegree", l.getLatitude());
        o.addProperty("longitudeDegree", l.getLongitude());
        o.addProperty("altitude", l.getAltitude());
        o.addProperty("fixDateTime", l.getFixDateTime());
        o.addProperty("speedOverGround", l.getSpeedOverGround());
        o.addProperty("trackDegreeTrue", l.getHeading());
        o.addProperty("signalQuality", l.getSignalQuality());
        o.addProperty("numberOfSatellites", l.getNumberOfSatellites());
        o.addProperty("hdop", l.gethDop());
        return o.toString();
    }

    /**
     * Door has only a no-argument constructor, so its fields are set one by one. A missing open or
     * eventTimestamp throws before the door is returned, and the whole call yields null.
     */
    public Door parseDoor(String payload) {
        return parse(payload, o -> {
            Door door = new Door();
            door.setOpen(get(o, "open").getAsBoolean());
            door.setTimestamp(get(o, "eventTimestamp").getAsLong());
            return door;
        });
    }

    public String fromDoor(Door d) {
        JsonObject o = new JsonObject();
        o.addProperty("open", d.isOpen());
        o.addProperty("eventTimestamp", d.getTimestamp());
        return o.toString();
    }

    public CurrentDestinationDisplay parseCurrentDestinationDisplay(String payload) {
        // The destinationDisplay key must be present, but it may hold JSON null, which gives an
        // entity with null text.
        return parse(payload, o -> new CurrentDestinationDisplay(str(o, "destinationDisplay")));
    }

    public String fromCurrentDestinationDisplay(CurrentDestinationDisplay c) {
        JsonObject o = new JsonObject();
        o.addProperty("destinationDisplay", c.getDestinationDisplay());
        return o.toString();
    }

    /**
     * Each key of the connections object maps to an array; the first element is read as a long and
     * the rest as strings. Example: {"connections":{"Q1":[1000,"North"]}} gives Q1 -> [1000L,
     * "North"], and [1000] alone gives Q1 -> [1000L]. An empty array makes array.get(0) throw, so
     * the whole payload parses to null. An empty connections object gives an empty map.
     */
    public InternalCurrentConnection parseCurrentConnection(String payload) {
        return parse(payload, o -> {
            HashMap<String, ArrayList<Object>> connections = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : get(o, "connections").getAsJsonObject().entrySet()) {
                ArrayList<Object> list = new ArrayList<>();
                JsonArray array = entry.getValue().getAsJsonArray();
                list.add(array.get(0).getAsLong()); //time the connection was entered
                for (int i = 1; i < array.size(); i++) {
                    list.add(array.get(i).getAsString()); //public name
                }
                connections.put(entry.getKey(), list);
            }
            return new InternalCurrentConnection(connections);
        });
    }

    /**
     * Reverses parseCurrentConnection and relies on the same list layout: element 0 is cast to
     * Long and the rest to String. A list built any other way throws ClassCastException here, and
     * an empty list throws on get(0).
     */
    public String fromCurrentConnection(InternalCurrentConnection c) {
        JsonObject connections = new JsonObject();
        for (Map.Entry<String, ArrayList<Object>> entry : c.getConnections().entrySet()) {
            JsonArray array = new JsonArray();
            array.add((Long) entry.getValue().get(0));
            for (int i = 1; i < entry.getValue().size(); i++) {
                array.add((String) entry.getValue().get(i));
            }
            connections.add(entry.getKey(), array);
        }
        JsonObject o = new JsonObject();
        o.add("connections", connections);
        return o.toString();
    }

    /**
     * The LastVisitedManueverZone, LastVisitedPassengerZone and LeftQuay payloads share one shape,
     * name plus eventTimestamp. The name may be JSON null, but eventTimestamp must be a present
     * number.
     */
    public InternalLastVisitedManueverZone parseLastVisitedManueverZone(String payload) {
        return parse(payload, o -> new InternalLastVisitedManueverZone(str(o, "name"), get(o, "eventTimestamp").getAsLong()));
    }

    public String fromLastVisitedManueverZone(InternalLastVisitedManueverZone z) {
        return nameAndTimestamp(z.getName(), z.getTimestamp());
    }

    public InternalLastVisitedPassengerZone parseLastVisitedPassengerZone(String payload) {
        return parse(payload, o -> new InternalLastVisitedPassengerZone(str(o, "name"), get(o, "eventTimestamp").getAsLong()));
    }

    public String fromLastVisitedPassengerZone(InternalLastVisitedPassengerZone z) {
        return nameAndTimestamp(z.getName(), z.getTimestamp());
    }

    public InternalLeftQuay parseLeftQuay(String payload) {
        return parse(payload, o -> new InternalLeftQuay(str(o, "name"), get(o, "eventTimestamp").getAsLong()));
    }

    public String fromLeftQuay(InternalLeftQuay q) {
        return nameAndTimestamp(q.getName(), q.getTimestamp());
    }

    /**
     * Single writer for the three name-plus-timestamp types, so their JSON matches exactly what
     * the three parse methods read.
     */
    private String nameAndTimestamp(String name, long timestamp) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("eventTimestamp", timestamp);
        return o.toString();
    }

    public InternalSilencePA parseSilencePA(String payload) {
        // Both from and to are required longs; no order between them is checked.
        return parse(payload, o -> new InternalSilencePA(get(o, "from").getAsLong(), get(o, "to").getAsLong()));
    }

    public String fromSilencePA(InternalSilencePA s) {
        JsonObject o = new JsonObject();
        o.addProperty("from", s.getFrom());
        o.addProperty("to", s.getTo());
        return o.toString();
    }

    public InternalPlayAudio parsePlayAudio(String payload) {
        // output is a required int, and its value is not checked against InternalPlayAudio's
        // OUTPUT_ constants.
        return parse(payload, o -> new InternalPlayAudio(str(o, "audioFile"), get(o, "output").getAsInt()));
    }

    public String fromPlayAudio(InternalPlayAudio p) {
        JsonObject o = new JsonObject();
        o.addProperty("audioFile", p.getAudioFile());
        o.addProperty("output", p.getOutput());
        return o.toString();
    }

    public InternalPlayVideo parsePlayVideo(String payload) {
        // The file key must be present but may hold JSON null.
        return parse(payload, o -> new InternalPlayVideo(str(o, "file")));
    }

    public String fromPlayVideo(InternalPlayVideo p) {
        JsonObject o = new JsonObject();
        o.addProperty("file", p.getFile());
        return o.toString();
    }

    /**
     * The two string fields and six double fields accept JSON null through str and dbl. Only
     * atDateTime is read with getAsLong, so it must be a present number. The keys mix snake_case
     * with the camelCase atDateTime.
     */
    public WeatherAtLocation parseWeatherAtLocation(String payload) {
        return parse(payload, o -> new WeatherAtLocation(str(o, "aton_name"), str(o, "area"), dbl(o, "average_wind_speed"),
                dbl(o, "wind_direction"), dbl(o, "wind_gust"), dbl(o, "wind_gust_direction"), get(o, "atDateTime").getAsLong(),
                dbl(o, "latitude"), dbl(o, "longitude")));
    }

    /**
     * addProperty writes a null value as JSON null, which parseWeatherAtLocation reads back as
     * null.
     */
    public String fromWeatherAtLocation(WeatherAtLocation w) {
        JsonObject o = new JsonObject();
        o.addProperty("aton_name", w.getAtonName());
        o.addProperty("area", w.getArea());
        o.addProperty("average_wind_speed", w.getAverageWindSpeed());
        o.addProperty("latitude", w.getLatitude());
        o.addProperty("longitude", w.getLongitude());
        o.addProperty("wind_direction", w.getWindDirection());
        o.addProperty("wind_gust", w.getWindGust());
        o.addProperty("wind_gust_direction", w.getWindGustDirection());
        o.addProperty("atDateTime", w.getTimestamp());
        return o.toString();
    }

    public Notification parseNotification(String payload) {
        return parse(payload, o -> new Notification(str(o, "text")));
    }

    public String fromNotification(Notification n) {
        JsonObject o = new JsonObject();
        o.addProperty("text", n.getText());
        return o.toString();
    }

    public SignOn parseSignOn(String payload) {
        // Sign-on and sign-off payloads have identical keys and differ only in which parse method
        // the caller picks. Every field, eventTimestamp included, must be present but may be JSON
        // null.
        return parse(payload, o -> new SignOn(lng(o, "eventTimestamp"), str(o, "vehicleNumber"), str(o, "vehicleJourneyId"), str(o, "blockId")));
    }

    public String fromSignOn(SignOn s) {
        return signOnOrOff(s.getVehicleNumber(), s.getVehicleJourneyId(), s.getBlockId(), s.getTimestamp());
    }

    public SignOff parseSignOff(String payload) {
        return parse(payload, o -> new SignOff(lng(o, "eventTimestamp"), str(o, "vehicleNumber"), str(o, "vehicleJourneyId"), str(o, "blockId")));
    }

    public String fromSignOff(SignOff s) {
        return signOnOrOff(s.getVehicleNumber(), s.getVehicleJourneyId(), s.getBlockId(), s.getTimestamp());
    }

    /**
     * Taking a Long lets a null timestamp pass through; addProperty writes it as JSON null, which
     * lng reads back as null.
     */
    private String signOnOrOff(String vehicleNumber, String vehicleJourneyId, String blockId, Long timestamp) {
        JsonObject o = new JsonObject();
        o.addProperty("vehicleNumber", vehicleNumber);
        o.addProperty("vehicleJourneyId", vehicleJourneyId);
        o.addProperty("blockId", blockId);
        o.addProperty("eventTimestamp", timestamp);
        return o.toString();
    }

    public InternalVesselStatic parseVesselStatic(String payload) {
        // mmsi, imo and the four single-letter keys are required ints; only name may be JSON null.
        return parse(payload, o -> new InternalVesselStatic(str(o, "name"), get(o, "mmsi").getAsInt(), get(o, "imo").getAsInt(),
                get(o, "A").getAsInt(), get(o, "B").getAsInt(), get(o, "C").getAsInt(), get(o, "D").getAsInt()));
    }

    public String fromVesselStatic(InternalVesselStatic v) {
        JsonObject o = new JsonObject();
        o.addProperty("name", v.getName());
        o.addProperty("mmsi", v.getMmsi());
        o.addProperty("imo", v.getImo());
        o.addProperty("A", v.getA());
        o.addProperty("B", v.getB());
        o.addProperty("C", v.getC());
        o.addProperty("D", v.getD());
        return o.toString();
    }

    public AssignmentAttempt parseAssignmentAttempts(String payload) {
        // fromDateTime must be a present number; vehicleRef and blockRef may be JSON null.
        return parse(payload, o -> new AssignmentAttempt(get(o, "fromDateTime").getAsLong(), str(o, "vehicleRef"), str(o, "blockRef")));
    }

    public String fromAssignmentAttempts(AssignmentAttempt a) {
        JsonObject o = new JsonObject();
        o.addProperty("fromDateTime", a.getFromDateTime());
        o.addProperty("vehicleRef", a.getVehicleRef());
        o.addProperty("blockRef", a.getBlockRef());
        return o.toString();
    }

    public AssignmentAttemptRejection parseAssignmentAttemptRejection(String payload) {
        // fromDateTime must be a present number; blockRef, result and errorText may be JSON null.
        return parse(payload, o -> new AssignmentAttemptRejection(get(o, "fromDateTime").getAsLong(), str(o, "blockRef"),
                str(o, "result"), str(o, "errorText")));
    }

    public String fromAssignmentAttemptRejection(AssignmentAttemptRejection r) {
        JsonObject o = new JsonObject();
        o.addProperty("fromDateTime", r.getFromDateTime());
        o.addProperty("blockRef", r.getBlockRef());
        o.addProperty("result", r.getResult());
        o.addProperty("errorText", r.getErrorText());
        return o.toString();
    }

    public ExternalTripMeta parseExternalTripMeta(String payload) {
        // vehicleJourneyId must be present and may be JSON null.
        return parse(payload, o -> new ExternalTripMeta(str(o, "vehicleJourneyId")));
    }

    /**
     * Every value inside text is read with getAsString. String values are kept as they are and
     * numbers become their text form. A nested object or a JSON null value throws, so the payload
     * parses to null. An empty text object gives an empty map.
     */
    public DPIArriving parseDPIArriving(String payload) {
        return parse(payload, o -> {
            HashMap<String, String> text = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : get(o, "text").getAsJsonObject().entrySet()) {
                text.put(entry.getKey(), entry.getValue().getAsString());
            }
            return new DPIArriving(get(o, "eventTimestamp").getAsLong(), text);
        });
    }

    public String fromDPIArriving(DPIArriving d) {
        JsonObject text = new JsonObject();
        for (Map.Entry<String, String> entry : d.getText().entrySet()) {
            text.addProperty(entry.getKey(), entry.getValue());
        }
        JsonObject o = new JsonObject();
        o.addProperty("eventTimestamp", d.getTimestamp());
        o.add("text", text);
        return o.toString();
    }

    /**
     * Each element of audio must be an object. encoding, content and contentURL are optional
     * through opt. output must be present but may be JSON null, while volume must be a present
     * number. The list keeps the array's order and is empty for an empty array.
     */
    public EIAudio parseEIAudio(String payload) {
        return parse(payload, o -> {
            ArrayList<AudioInfo> audio = new ArrayList<>();
            for (JsonElement e : get(o, "audio").getAsJsonArray()) {
                JsonObject a = e.getAsJsonObject();
                audio.add(new AudioInfo(opt(a, "encoding"), opt(a, "content"), opt(a, "contentURL"), str(a, "output"),
                        get(a, "volume").getAsDouble()));
            }
            return new EIAudio(get(o, "eventTimestamp").getAsLong(), get(o, "expiresAt").getAsLong(), get(o, "playAt").getAsLong(),
                    str(o, "id"), audio);
        });
    }

    /**
     * orElse(null) writes an empty Optional as JSON null, which opt reads back as empty. After a
     * round trip, absent and null values both come back empty.
     */
    public String fromEIAudio(EIAudio e) {
        JsonArray audio = new JsonArray();
        for (AudioInfo ai : e.getAudio()) {
            JsonObject a = new JsonObject();
            a.addProperty("encoding", ai.getEncoding().orElse(null));
            a.addProperty("content", ai.getContent().orElse(null));
            a.addProperty("contentURL", ai.getContentURL().orElse(null));
            a.addProperty("output", ai.getOutput());
            a.addProperty("volume", ai.getVolume());
            audio.add(a);
        }
        JsonObject o = new JsonObject();
        o.addProperty("eventTimestamp", e.getTimestamp());
        o.addProperty("expiresAt", e.getExpiresAt());
        o.addProperty("playAt", e.getPlayAt());
        o.addProperty("id", e.getId());
        o.add("audio", audio);
        return o.toString();
    }
}
