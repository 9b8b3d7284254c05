/*
 * Gson stream helpers: read parses one JsonElement and maps failures to Gson's unchecked
 * exceptions, write2 writes an element through the same adapter, and asWriter lets an Appendable
 * be used where a Writer is needed. AppendableWriter forwards each write to the Appendable through
 * a reused CharArrayView pointed at the caller's array.
 */
package app.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

public final class JsonIo {
    public static JsonElement read(JsonReader jsonReader)
            throws JsonParseException {
        // Stays true while the document ends before its first token, which reads as a null element.
        boolean isEmpty = true;
        try {
            // peek reads the first token, so empty input throws EOFException here while isEmpty is
            // still true.
            jsonReader.peek();
            isEmpty = false;
            return TypeAdapters.JSON_ELEMENT.read(jsonReader);
        } catch (EOFException e) {
            // Only an empty document yields JsonNull.INSTANCE. Input that ends after its first token is
            // rethrown wrapped in JsonSyntaxException.
            if (!isEmpty) {
                throw new JsonSyntaxException(e);
            }
            return JsonNull.INSTANCE;
        } catch (MalformedJsonException e) {
            // Malformed text and unparsable numbers map to JsonSyntaxException, and other I/O
            // errors to JsonIOException.
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
    }

    public static void write2(JsonElement jsonElement, JsonWriter out) throws IOException {
        // No wrapping here: an IOException from out reaches the caller unchanged.
        TypeAdapters.JSON_ELEMENT.write(out, jsonElement);
    }

    public static Writer asWriter(Appendable appendable) {
        // A Writer is returned as is; any other Appendable is wrapped.
        return appendable instanceof Writer ? (Writer) appendable : new AppendableWriter(appendable);
    }

    public static final class AppendableWriter extends Writer {
        public final CharArrayView buffer = new CharArrayView();
        public final Appendable appendable;

        public AppendableWriter(Appendable appendable) {
            this.appendable = appendable;
        }

        @Override public void write(char[] buffer, int offset, int length) throws IOException {
            this.buffer.chars = buffer;
            // Appendable.append takes an exclusive end index, so offset 2 and length 3 append
            // chars 2 to 4 of the array.
            appendable.append(this.buffer, offset, offset + length);
        }

        @Override public void write(int i) throws IOException {
            // The cast keeps the low 16 bits of i.
            appendable.append((char) i);
        }

        /**
         * flush and close do nothing; the wrapped Appendable is neither flushed nor closed.
         */
        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        /**
         * A mutable {@link CharSequence} that reads through a character
         * buffer.
         */
        public static class CharArrayView implements CharSequence {
            public char[] chars;

            @Override
            public int length() {
                // Reports the whole array's length, not the slice being written; append's start
                // and end select the slice.
                return chars.length;
            }

            @Override
            public char charAt(int index) {
                return chars[index];
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // Copies end - start chars into a new String.
                return new String(chars, start, end - start);
            }
        }
    }
}
