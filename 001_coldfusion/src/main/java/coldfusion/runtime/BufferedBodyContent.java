/*
 * Collects a tag body's text in memory. Each print and println turns its value into a string, and
 * the inherited Writer methods route that string to write(char[], int, int), which appends to one
 * builder. getString, getReader and writeOut all read that builder's current text, and clear or
 * clearBuffer empties it. Nothing is ever flushed to the enclosing writer by this class itself.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The body of a tag that buffers its body: the text is kept, without limit, until the tag
 * writes it out ({@link ServletPageContext#pushBody()}).
 */
public class BufferedBodyContent extends BodyContent {
    private final StringBuilder text = new StringBuilder();

    public BufferedBodyContent(JspWriter enclosing) {
        super(enclosing);
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // An offset or length outside cbuf makes StringBuilder.append throw
        // IndexOutOfBoundsException before anything is appended.
        text.append(cbuf, off, len);
    }

    @Override
    public String getString() {
        return text.toString();
    }

    @Override
    public Reader getReader() {
        // The reader works on a copy taken now, so text written after this call does not show up
        // in it.
        return new StringReader(text.toString());
    }

    @Override
    public void writeOut(Writer out) throws IOException {
        // The text is kept after writing, so calling writeOut twice writes it twice unless clear
        // runs in between.
        out.write(text.toString());
    }

    @Override
    public void clear() {
        // Because nothing is ever flushed, clearing always succeeds here, unlike CFOutput.clear,
        // which throws after a flush.
        text.setLength(0);
    }

    @Override
    public void clearBuffer() {
        text.setLength(0);
    }

    /**
     * Closing does nothing, so the text stays readable through getString after close.
     */
    @Override
    public void close() {
    }

    @Override
    public int getRemaining() {
        // There is no fixed buffer size, so 0 is reported whatever has been written.
        return 0;
    }

    @Override
    public void newLine() throws IOException {
        // The separator follows the platform, for example "\r\n" on Windows and "\n" elsewhere.
        write(System.lineSeparator());
    }

    @Override public void print(boolean b) throws IOException { write(String.valueOf(b)); }
    @Override public void print(char c) throws IOException { write(String.valueOf(c)); }
    @Override public void print(int i) throws IOException { write(String.valueOf(i)); }
    @Override public void print(long l) throws IOException { write(String.valueOf(l)); }
    @Override public void print(float f) throws IOException { write(String.valueOf(f)); }
    @Override public void print(double d) throws IOException { write(String.valueOf(d)); }
    @Override public void print(char[] s) throws IOException { write(s); }
    /**
     * A null string is written as the four characters "null" because String.valueOf is used.
     */
    @Override public void print(String s) throws IOException { write(String.valueOf(s)); }
    @Override public void print(Object obj) throws IOException { write(String.valueOf(obj)); }
    @Override public void println() throws IOException { newLine(); }
    @Override public void println(boolean x) throws IOException { print(x); newLine(); }
    @Override public void println(char x) throws IOException { print(x); newLine(); }
    @Override public void println(int x) throws IOException { print(x); newLine(); }
    @Override public void println(long x) throws IOException { print(x); newLine(); }
    @Override public void println(float x) throws IOException { print(x); newLine(); }
    @Override public void println(double x) throws IOException { print(x); newLine(); }
    @Override public void println(char[] x) throws IOException { print(x); newLine(); }
    @Override public void println(String x) throws IOException { print(x); newLine(); }
    @Override public void println(Object x) throws IOException { print(x); newLine(); }
}
