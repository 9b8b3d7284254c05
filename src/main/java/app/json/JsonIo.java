package app.json;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

import p6.p_2;
import p6.t_2;

import s6.n_2;

public final class JsonIo {
    public static p6.l_2 read(w6.a_2 jsonReader)
            throws p_2 {
        // Stays true while the document ends before its first token, which reads as a null element.
        boolean isEmpty = true;
        try {
            jsonReader.z0();
            // Past this point the document has a first token, so any later end of input counts as
            // truncated, not empty.
            isEmpty = false;
            return n_2.X.b(jsonReader);
        } catch (EOFException e) {
            // Only an empty document yields p6.n_2.a. Input that ends after its first token is
            // rethrown wrapped in t_2.
            if (!isEmpty) {
                throw new t_2(e);
            }
            return p6.n_2.a;
        } catch (w6.d_2 e) {
            throw new t_2(e);
        } catch (IOException e) {
            throw new p6.m_2(e);
        } catch (NumberFormatException e) {
            throw new t_2(e);
        }
    }

    public static void write2(p6.l_2 jsonElement, w6.c_2 out) throws IOException {
        n_2.X.d(out, jsonElement);
    }

    public static Writer asWriter(Appendable appendable) {
        return appendable instanceof Writer ? (Writer) appendable : new AppendableWriter(appendable);
    }

    /**
     * flush and close do nothing, so this writer never flushes or closes the wrapped Appendable.
     */
    public static final class AppendableWriter extends Writer {
        public final CharArrayView buffer = new CharArrayView();
        public final Appendable appendable;

        public AppendableWriter(Appendable appendable) {
            this.appendable = appendable;
        }

        @Override public void write(char[] buffer, int offset, int length) throws IOException {
            // The view is pointed at the caller's array, not a copy, so it reflects only the
            // latest write call.
            this.buffer.chars = buffer;
            // Appendable takes an exclusive end. For example, offset 2 and length 3 append indices
            // 2 to 4.
            appendable.append(this.buffer, offset, offset + length);
        }

        @Override public void write(int i) throws IOException {
            // The cast keeps the low 16 bits, as Writer.write(int) specifies.
            appendable.append((char) i);
        }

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
                return chars.length;
            }

            @Override
            public char charAt(int index) {
                return chars[index];
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return new String(chars, start, end - start);
            }
        }
    }
}
