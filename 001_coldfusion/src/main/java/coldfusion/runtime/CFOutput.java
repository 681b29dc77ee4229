package coldfusion.runtime;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * A page writer that honours the page's "output only inside cfoutput" setting: with
 * {@code outputOnly}, text reaches the wrapped writer only while a cfoutput section is open
 * ({@link #cfoutput(boolean)}; sections nest); without it, all text does.
 */
public class CFOutput extends JspWriter
{
    private final JspWriter out;
    private final boolean outputOnly;
    private int sections;

    public CFOutput(JspWriter out, boolean outputOnly)
    {
        super(out.getBufferSize(), out.isAutoFlush());
        this.out = out;
        this.outputOnly = outputOnly;
    }

    /**
     * Opens ({@code true}) or closes ({@code false}) a cfoutput section.
     */
    public void cfoutput(boolean open)
    {
        if (open)
            sections++;
        else if (sections > 0)
            sections--;
    }

    private boolean passes()
    {
        return !outputOnly || sections > 0;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        if (passes())
            out.write(cbuf, off, len);
    }

    @Override
    public void newLine() throws IOException
    {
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

    @Override public void clear() throws IOException { out.clear(); }
    @Override public void clearBuffer() throws IOException { out.clearBuffer(); }
    @Override public void flush() throws IOException { out.flush(); }
    @Override public void close() throws IOException { out.close(); }
    @Override public int getRemaining() { return out.getRemaining(); }
}
