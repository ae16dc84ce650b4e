/*
 * Retrofit converter that reads response bodies and writes request bodies with one shared,
 * statically configured Jackson ObjectMapper. A response is decompressed when it is gzip and then
 * mapped to the requested type. An EndpointResponse is resolved to a concrete subclass by the
 * first top-level field name found in a registry. Request bodies are wrapped in
 * JacksonTypedOutput, which serializes only when asked and uses the converter's view, so only
 * fields in that view are written.
 */
package com.jalvatra.geoopmobee.api.v2.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.jalvatra.geoopmobee.api.v2.response.ClientResponse;
import com.jalvatra.geoopmobee.api.v2.response.EndpointResponse;
import com.jalvatra.geoopmobee.api.v2.response.EventResponse;
import com.jalvatra.geoopmobee.api.v2.response.JobResponse;
import com.jalvatra.geoopmobee.api.v2.response.StatusResponse;
import com.jalvatra.geoopmobee.api.v2.response.VisitResponse;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

import roboguice.util.Ln;

public class JacksonConverter implements Converter {

    // Shared object mapper, configured once for all converters.
    private static ObjectMapper _objectMapper;

    static {
        // Each key is a top-level JSON field name; a body that contains it is read as the mapped
        // class, so a body with a jobs field becomes a JobResponse.
        EndpointResponseDeserializer deserializer = new EndpointResponseDeserializer();
        deserializer.registerResponseType("statuses", StatusResponse.class);
        deserializer.registerResponseType("clients", ClientResponse.class);
        deserializer.registerResponseType("jobs", JobResponse.class);
        deserializer.registerResponseType("visits", VisitResponse.class);
        deserializer.registerResponseType("events", EventResponse.class);
        SimpleModule module = new SimpleModule("EndpointResponseDeserializer");
        module.addDeserializer(EndpointResponse.class, deserializer);
        _objectMapper = new ObjectMapper();
        _objectMapper.registerModule(module);

        // Dates are handled in the "UTC" time zone.
        _objectMapper.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Dates are written as text rather than as numeric timestamps.
        _objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

        // JSON fields with no matching property are ignored rather than failing the read.
        _objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * Peeks at the first two bytes and pushes them back, so the caller reads from the start
     * whether a gzip reader or the plain pushback stream is returned.
     */
    public static InputStream decompressStream(InputStream input) throws IOException {
        PushbackInputStream buffer = new PushbackInputStream(input, 2);
        byte[] signature = new byte[2];
        // read may return fewer than two bytes or -1, so only the bytes actually read are pushed
        // back.
        int len = buffer.read(signature);
        if (len > 0) {
            buffer.unread(signature, 0, len);
        }
        // GZIP_MAGIC holds the header as a little-endian short, so its low byte is compared with
        // the first stream byte and its high byte with the second.
        if (signature[0] == (byte) GZIPInputStream.GZIP_MAGIC && signature[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
            return new GZIPInputStream(buffer);
        } else {
            return buffer;
        }
    }

    /**
     * The Jackson view used when serializing request bodies
     */
    private final Class<?> view;

    /**
     * Creates a converter which serializes with the given view
     *
     * @param view,
     *            the Jackson view used for field filtering on serialization
     */
    public JacksonConverter(Class<?> view) {
        this.view = view;
    }

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // The Retrofit target type becomes a Jackson JavaType, so generic types such as lists keep
        // their element type.
        JavaType javaType = _objectMapper.getTypeFactory().constructType(type);
        try {
            InputStream zipStream;
            try {
                // The GZIPInputStream constructor reads the gzip header, so a body that is not
                // gzip makes it throw, and the body stream is used as is.
                zipStream = new GZIPInputStream(body.in());
            } catch (Exception e) {
                zipStream = body.in();
            }
            return _objectMapper.readValue(zipStream, javaType);
        } catch (IOException e) {
            // Read failures are logged and then rethrown as Retrofit's ConversionException.
            Ln.e(e);
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        return new JacksonTypedOutput(object, view);
    }

    /**
     * Registered at class load for EndpointResponse; it buffers the whole body as a tree before
     * choosing a subclass.
     */
    public static class EndpointResponseDeserializer extends StdDeserializer<EndpointResponse<?>> {

        private Map<String, Class<? extends EndpointResponse<?>>> registry = new HashMap<>();

        public EndpointResponseDeserializer() {
            super(EndpointResponse.class);
        }

        @SuppressWarnings("SameParameterValue")
        public void registerResponseType(String propertyName, Class<? extends EndpointResponse<?>> clazz) {
            registry.put(propertyName, clazz);
        }

        @Override
        public EndpointResponse<?> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            ObjectMapper codec = (ObjectMapper) jp.getCodec();
            JsonNode root = codec.readTree(jp);
            Iterator<Map.Entry<String, JsonNode>> nodesIterator = root.fields();
            Class<? extends EndpointResponse<?>> formatType = null;
            // Fields are checked in document order and the first registered name wins, so a body
            // whose statuses field comes before its jobs field becomes a StatusResponse.
            while (nodesIterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = nodesIterator.next();
                if (registry.containsKey(entry.getKey())) {
                    formatType = registry.get(entry.getKey());
                    break;
                }
            }
            // The buffered tree is read again as the chosen class; when no field name is
            // registered, the result is null rather than an error.
            return formatType != null ? codec.readValue(root.traverse(), formatType) : null;
        }
    }

    public static class JacksonTypedOutput implements TypedOutput {

        /**
         * The object which gets serialized to string
         */
        private final Object body;
        /**
         * The class which is used in the field filtering in serialization.
         */
        private final Class<?> view;

        /**
         * The public constructor which gets called through JacksonConverter.toBody
         *
         * @param needsConversion,
         *            the object which gets serialized
         * @param view,
         *            the class which is useful in field filtering
         */
        public JacksonTypedOutput(Object needsConversion, Class<?> view) {
            body = needsConversion;
            this.view = view;
        }

        @Override
        public long length() {
            try {
                // The whole body is serialized just to count its bytes and is serialized again in
                // writeTo. A serialization failure is logged and reports a length of 0.
                return _objectMapper.writerWithView(view).writeValueAsBytes(body).length;
            } catch (JsonProcessingException e) {
                Ln.e(e);
            }
            return 0;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // In debug builds the body is also serialized to a string for verbose logging, and a
            // failure there is logged without stopping the real write.
            if (GeoopApplication.DEBUG) {
                try {
                    String bodyForLog = _objectMapper.writerWithView(view).writeValueAsString(body);
                    Ln.v(bodyForLog);
                } catch (JsonProcessingException e) {
                    Ln.e(e);
                }
            }
            // Errors from this write reach the caller as IOException.
            _objectMapper.writerWithView(view).writeValue(out, body);
        }

        @Override
        public String mimeType() {
            return "application/json";
        }

        @Override
        public String fileName() {
            return "";
        }
    }
}
