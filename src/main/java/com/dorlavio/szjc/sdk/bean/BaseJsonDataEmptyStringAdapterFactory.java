/*
 * Gson TypeAdapterFactory that, for every type except String, wraps the adapter Gson would
 * otherwise use, so that a JSON string found where another type is expected is consumed and read
 * as null. Registering it on a Gson builder routes all non-String reads through the inner Adapter;
 * writes pass unchanged to the wrapped adapter.
 */
package com.dorlavio.szjc.sdk.bean;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class BaseJsonDataEmptyStringAdapterFactory implements TypeAdapterFactory{
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {

        Class<? super T> rawType = typeToken.getRawType();
        // getDelegateAdapter skips this factory, so the wrapped adapter is the next one Gson would
        // pick and the wrapper never wraps itself.
        TypeAdapter<T> originAdapter = gson.getDelegateAdapter(this, typeToken);

        // String keeps the plain adapter, otherwise every string value would read as null.
        if (!String.class.equals(rawType)) {
            return new Adapter(gson, originAdapter, rawType);
        } else {
            return originAdapter;
        }
    }

    private class Adapter<E> extends TypeAdapter<E> {

        private final TypeAdapter<E> componentTypeAdapter;
        private final Gson context;

        private final Class<E> componentType;

        public Adapter(Gson context, TypeAdapter<E> componentTypeAdapter, Class<E> componentType) {
            this.context = context;
            this.componentTypeAdapter = componentTypeAdapter;
            this.componentType = componentType;
        }

        @Override
        public void write(JsonWriter writer, E value) throws IOException {
            if (null != componentTypeAdapter) {
                componentTypeAdapter.write(writer, value);
            }
        }

        @Override
        public E read(JsonReader reader) throws IOException {
            // Example: when wrapping Integer, the token "12" reads as null while 12 reads as 12.
            JsonToken peek = reader.peek();

            E retValue;
            if (peek==JsonToken.STRING) {
                // a string where another type is expected is consumed and read as null
                reader.skipValue();
                retValue=null;
            } else if (null != componentTypeAdapter) {
                retValue = componentTypeAdapter.read(reader);
            } else {
                retValue = null;
            }

            return retValue;
        }
    }
}
