package com.jalvatra.geoopmobee.login;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvatra.geoopmobee.login.models.TokenInfo;

import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;

import retrofit.Callback;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Both calls are asynchronous and send their map as form-encoded fields.
 */
public interface TokenService {

    @POST("/oauth2/token")
    @FormUrlEncoded
    public void getAccessToken(@FieldMap Map<String, String> paramMap, Callback<TokenInfo> tokenInfo);


    @POST("/oauth2/revoke")
    @FormUrlEncoded
    public void logoutUser(@FieldMap Map<String, String> paramMap, Callback<TokenInfo> logoutInfo);

    /**
     * Only reading is implemented: JSON is read with Jackson, and fields unknown to the target
     * class are ignored.
     */
    public class TokenConverter implements Converter {

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {

            try {
                ObjectMapper om = new ObjectMapper();
                om.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                // The type is cast to Class, so it must be a plain class. On any failure,
                // including a generic type or bad JSON, the stack trace is printed and a
                // ConversionException is thrown.
                return om.readValue(new InputStreamReader(body.in()), (Class) type);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ConversionException(e);
            }

        }

        @Override
        public TypedOutput toBody(Object object) {
            return null;
        }
    }


}
