/*
 * Jackson serializer that writes a collection of identity objects as a JSON array of their numeric
 * ids; for example, items with ids 4 and 9 become [4,9].
 */
package com.jalvatra.geoopmobee.api.v2.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.jalvatra.geoopmobee.api.v2.models.IdentityInterface;

import java.io.IOException;
import java.util.Collection;

public class CollectionToIdSerializer extends JsonSerializer<Collection<IdentityInterface>> {

    @Override
    public void serialize(Collection<IdentityInterface> value, JsonGenerator json, SerializerProvider provider) throws IOException,JsonProcessingException {
        json.writeStartArray();
        // Ids follow the collection's iteration order, and an empty collection gives [].
        for(IdentityInterface iface : value) {
            json.writeNumber(iface.getId());
        }
        json.writeEndArray();
    }
}
