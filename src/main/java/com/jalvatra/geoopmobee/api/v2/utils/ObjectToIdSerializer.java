package com.jalvatra.geoopmobee.api.v2.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;

import java.io.IOException;

/**
 * A json-serializer which turns the model object into {"id":itsID}
 */
public class ObjectToIdSerializer extends JsonSerializer<IdentityInterface> {

    /**
     * Turns the input object into a json with its id field populated
     *
     * @param input,
     *            the input object to serialize
     * @param json,
     *            output object to which the serialization should be written
     * @param serializerProvider,
     *            the serializer provider
     * @throws IOException,
     *             if serialization fails
     */
    @Override
    public void serialize(IdentityInterface input, JsonGenerator json, SerializerProvider serializerProvider) throws IOException {
        // All fields except the id are dropped, so id 42 becomes {"id":42}. Unlike
        // CollectionToIdSerializer, the id is wrapped in an object rather than written bare.
        json.writeStartObject();
        json.writeFieldName("id");
        json.writeNumber(input.getId());
        json.writeEndObject();
    }
}
