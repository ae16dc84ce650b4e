/*
 * Jackson serializer that writes a value inside a one-field object whose key comes from the
 * property's AddWrapperObject annotation. createContextual must run before serialize, because it
 * sets both the key and the one class that serialize will accept.
 */
package com.jalvatra.geoopmobee.api.v2.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.jalvatra.geoopmobee.api.v2.annotations.AddWrapperObject;

import java.io.IOException;

public class AddWrapperObjectSerializer extends JsonSerializer<Object> implements ContextualSerializer {
    private Class<?> wrappedType;
    private String wrapperKey = "";
    @Override
    public JsonSerializer<?> createContextual(SerializerProvider config, BeanProperty property) throws JsonMappingException {
        this.wrapperKey = property.getAnnotation(AddWrapperObject.class).value();
        // The first type parameter of the declared property type is the class to accept; for a
        // property typed List<Job>, that class is Job.
        this.wrappedType = property.getType().containedType(0).getRawClass();
        // The same instance is changed and returned, so its fields always hold the values from the
        // last property it was contextualised for.
        return this;
    }
    @Override
    public void serialize(Object value, JsonGenerator json, SerializerProvider provider) throws IOException, JsonProcessingException {
        // Only an exact class match is wrapped, so subclasses are rejected with
        // JsonMappingException.
        if(value.getClass().equals(wrappedType)) {
            json.writeStartObject();
            json.writeFieldName(wrapperKey);
            provider.defaultSerializeValue(value, json);
            json.writeEndObject();
        } else {
            throw new JsonMappingException("Cannot wrap " + value.getClass().toString());
        }
    }
}
