package com.jalvatra.geoopmobee.api.v2.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.jalvatra.geoopmobee.utils.ISO8601;

import java.io.IOException;
import java.util.Date;

/**
 * Writes a date as the ISO 8601 UTC text that the v2 API's queries use, such as
 * "2024-05-01T10:00:00Z".
 */
public class JsonDateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(ISO8601.toString(value));
    }
}
