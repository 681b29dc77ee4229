package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * A page's output: text is kept in a buffer and written to the response's writer when the
 * buffer is flushed (with autoFlush, also whenever it would overflow). NO_BUFFER writes through,
 * UNBOUNDED_BUFFER never flushes by itself.
 */
public class CFOutput extends JspWriter {
    private final ServletResponse response;
    private final StringBuilder buffer = new StringBuilder();
    private boolean flushed;
    private boolean closed;

    public CFOutput(ServletResponse response, int bufferSize, boolean autoFlush) {
        super(bufferSize == DEFAULT_BUFFER ? 8192 : bufferSize, autoFlush);
        this.response = response;
    }

    /**
     * Opens ({@code true}) or closes ({@code false}) a cfoutput section. This server has no
     * output-only page setting, so text is written inside and outside sections alike.
     */
    public void cfoutput(boolean open) {
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (closed)
            throw new IOException("The page output is closed.");
        if (bufferSize != UNBOUNDED_BUFFER && buffer.length() + len > bufferSize) {
            if (!autoFlush)
                throw new IOException("The page output buffer of " + bufferSize + " characters overflowed.");
            flushBuffer();
            if (len >= bufferSize) {
                responseWriter().write(cbuf, off, len);
                flushed = true;
                return;
            }
        }
        buffer.append(cbuf, off, len);
    }

    private Writer responseWriter() throws IOException {
        return response.getWriter();
    }

    private void flushBuffer() throws IOException {
        if (buffer.length() > 0) {
            responseWriter().write(buffer.toString());
            buffer.setLength(0);
            flushed = true;
        }
    }

    @Override
    public void newLine() throws IOException {
        write(System.lineSeparator());
    }

    @Override public void print(boolean b) throws IOException { write(String.valueOf(b)); }
    @Override public void print(char c) throws IOException { write(String.valueOf(c)); }
    @Override public void print(int i) throws IOException { write(String.valueOf(i)); }
    @Override public void print(long l) throws IOException { write(String.valueOf(l)); }
    @Override public void print(float f) throws IOException { write(String.valueOf(f)); }
    @Override public void print(double d) throws IOException { write(String.valueOf(d)); }
    @Override public void print(char[] s) throws IOException { write(s); }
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

    /**
     * Discards the buffer; once part of the output has gone to the response this throws.
     */
    @Override
    public void clear() throws IOException {
        if (flushed)
            throw new IOException("The page output was already flushed.");
        buffer.setLength(0);
    }

    @Override
    public void clearBuffer() throws IOException {
        buffer.setLength(0);
    }

    @Override
    public void flush() throws IOException {
        if (closed)
            return;
        flushBuffer();
        responseWriter().flush();
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;
        flushBuffer();
        responseWriter().close();
        closed = true;
    }

    @Override
    public int getRemaining() {
        return bufferSize > 0 ? bufferSize - buffer.length() : 0;
    }

    /**
     * Writes the buffered text to the response's writer without committing the response.
     */
    public void flushToResponse() throws IOException {
        if (!closed)
            flushBuffer();
    }
}
