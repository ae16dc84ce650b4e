/*
 * Turns Retrofit @Body objects into JSON request bodies written through a Jackson view. convert
 * only wraps the object with its view, and the actual writing happens later when OkHttp calls
 * writeTo. All instances share one static ObjectMapper.
 */
package com.jalvatra.retrofit2;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.jalvatra.geoopmobee.application.GeoopApplication;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import retrofit2.Converter;

import roboguice.util.Ln;

public class JackConverter implements Converter {
    /**
     * Configured once in the static block, after which Jackson allows it to be shared across
     * threads. Dates are written as ISO-8601 text rather than epoch numbers.
     */
    private static ObjectMapper _objectMapper;
    private final Class<?> view;

    static {
        _objectMapper = new ObjectMapper();
        _objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }

    public JackConverter(Class<?> view) {
        this.view = view;
    }

    @Override
    public Object convert(Object value) {
        // Nothing is serialized here, so a serialization error surfaces as an IOException when the
        // request is sent, not when the call is built.
        return new JacksonTypedOutput(value, view);
    }

    public static class JacksonTypedOutput extends RequestBody {

        private final Object body;
        private final Class<?> view;

        public JacksonTypedOutput(Object body, Class<?> view) {
            this.body = body;
            this.view = view;
        }

        @Nullable
        @Override
        public MediaType contentType() {
            return MediaType.parse("application/json");
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // In debug builds the body is serialized twice, once to a string for the verbose log
            // and once to the sink. contentLength keeps RequestBody's default of -1, so no length
            // is known before writing.
            if (GeoopApplication.DEBUG) {
                try {
                    Ln.v(_objectMapper.writerWithView(view).writeValueAsString(body));
                } catch (JsonProcessingException e) {
                    Ln.e(e);
                }
            }
            _objectMapper.writerWithView(view).writeValue(sink.outputStream(), body);
        }
    }
}
