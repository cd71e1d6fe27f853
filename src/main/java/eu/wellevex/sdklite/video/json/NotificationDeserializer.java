/*
 * Converts a JSON protocol message into a ProtocolEvent for Gson. The header fields name, id, time
 * and ack are copied directly. The data payload is then typed by looking up the event name first
 * in the classes map and then in the types map, and a primitive payload is kept in its string
 * form. The payload is parsed by a separate Gson instance whose only custom rule turns
 * epoch-millisecond numbers into Date values.
 */
package eu.wellevex.sdklite.video.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.wellevex.sdklite.video.contract.dto.stomp.event.ProtocolEvent;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

public class NotificationDeserializer implements JsonDeserializer<ProtocolEvent> {

    private final Gson gsonToObject;
    private final Map<String, Class<?>> classes;
    private final Map<String, Type> types;

    public NotificationDeserializer(Map<String, Class<?>> classes, Map<String, Type> types) {
        this.classes = classes;
        this.types = types;

        GsonBuilder builder = new GsonBuilder();
        // Date fields in payloads are read as epoch milliseconds through getAsLong.
        builder.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (element, type, context) -> new Date(element.getAsLong()));

        this.gsonToObject = builder.create();
    }

    @Override
    public ProtocolEvent deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        JsonElement nameJsonElement = jsonObject.get("name");
        // Messages without a name yield null rather than an event. The id, time and ack fields are
        // expected to be present, since they are read without checks.
        if (nameJsonElement == null) return null;

        JsonElement idJsonElement = jsonObject.get("id");
        JsonElement timeJsonElement = jsonObject.get("time");
        JsonElement ackJsonElement = jsonObject.get("ack");

        int id = idJsonElement.getAsInt();
        String name = nameJsonElement.getAsString();
        long time = timeJsonElement.getAsLong();
        boolean ack = ackJsonElement.getAsBoolean();

        ProtocolEvent event = new ProtocolEvent(id, name, time, ack, null);

        JsonElement dataJsonElement = jsonObject.get("data");
        if (dataJsonElement != null && !dataJsonElement.isJsonNull()) {

            // Try to get the specific class for the event
            Class<?> dataClass = classes.get(event.getName());
            if (dataClass != null) {
                event.setData(gsonToObject.fromJson(dataJsonElement, dataClass));
                return event;
            }

            // Try to get the specific type for the event
            Type dataType = types.get(event.getName());
            if (dataType != null) {
                event.setData(gsonToObject.fromJson(dataJsonElement, dataType));
                return event;
            }

            // Or retrieve the raw data as String
            if (dataJsonElement.isJsonPrimitive()) {
                // An object or array payload with no mapping for its name leaves data null.
                event.setData(dataJsonElement.getAsString());
            }


        }

        return event;
    }
}
