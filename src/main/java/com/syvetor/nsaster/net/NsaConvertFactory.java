/*
 * Retrofit converter factory that parses response bodies with one Gson instance. create builds
 * that Gson with an adapter for Void. responseBodyConverter returns a converter for every
 * requested type, so Retrofit uses this factory for any response type it reaches. Each converter
 * streams the body into the adapter for that type and then closes the body.
 */
package com.syvetor.nsaster.net;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads every response body as JSON into net.Result with Gson (keys = field names). For
 * Result&lt;Void&gt; the data value ([], {} or null) is skipped.
 */
public class NsaConvertFactory extends Converter.Factory {

    private final Gson gson;

    private NsaConvertFactory(Gson gson) {
        this.gson = gson;
    }

    public static NsaConvertFactory create() {
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(Void.class, new TypeAdapter<Void>() {
                @Override
                public void write(JsonWriter out, Void value) throws IOException {
                    // Void has no value, so it is written as JSON null.
                    out.nullValue();
                }

                @Override
                public Void read(JsonReader in) throws IOException {
                    // skipValue consumes the whole value, including nested arrays and objects, so
                    // the reader stays in place for the next field.
                    in.skipValue();
                    return null;
                }
            })
            .create();
        return new NsaConvertFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // The adapter is looked up once per converter and reused for every body it converts.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                try {
                    return adapter.fromJson(value.charStream());
                } finally {
                    // The body is closed even when parsing throws.
                    value.close();
                }
            }
        };
    }
}
