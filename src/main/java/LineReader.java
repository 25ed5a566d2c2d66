import java.io.IOException;
import java.io.Reader;

class LineReader extends Reader
{
    /**
     * Shared by all instances. It holds a partial line only during a readLine call and is empty
     * between calls.
     */
    static StringBuffer buffer = new StringBuffer(256);
    // the following are so we don't have to constantly allocate and deallocate them
    private Reader source;
    private char[] chars;
    private int pos;
    private int count;
    private boolean lastWasCr = false;
    
    public LineReader(Reader source)
    {
        this.source = source;
        buffer.setLength(0);
        chars = new char[256];
        count = 0;
        pos = 0;
    }
    
    public void close() throws IOException
    {
        // After close, readLine throws IOException.
        chars = null; // make sure garbage collection takes it
        source.close();
    }
    
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Reads go straight to the source, so characters already buffered by readLine are not
        // returned.
        return source.read(cbuf, off, len);
    }
    
    String readLine() throws IOException
    {
        if (chars == null)
            throw new IOException();
        int i;
        String result = null;
        boolean finished = false;
        while (true)
        {
            if (pos >= count)
            {
                count = source.read(chars);
                // At end of stream, unterminated text comes back as a last line. Otherwise null,
                // so a final newline gives no extra empty line.
                if (count < 0)
                {
                    // end of stream
                    if (buffer.length() > 0)
                    {
                        result = buffer.toString();
                        // clear the shared buffer
                        buffer.setLength(0);
                    }
                    return result;
                }
                else
                    if (count == 0)
                        continue;
                pos = 0;
            }
            inner: for (i = pos; i < count; i++)
            {
                char c = chars[i];
                // CR ends the line, and a LF right after it is skipped by advancing pos.
                if (c == '\r')
                    lastWasCr = (finished = true);
                else {
                    if (c == '\n')
                        if (lastWasCr)
                            ++pos;
                        else
                            finished = true;
                    lastWasCr = false;
                }
                if (finished)
                {
                    if (buffer.length() == 0)
                    {
                        // then just create the result as a substring of chars
                        result = i == pos ? "" : new String(chars, pos, i - pos);
                    }
                    else
                    {
                        buffer.append(chars, pos, i - pos);
                        // we use a static buffer (pseudo-global to this class) so
                        // that we don't need a new allocation for every
                        // line of input. But that means we have to get the result
                        // NOW as the next line of input may require that it be
                        // overwritten.
                        result = buffer.toString();
                        buffer.setLength(0);
                    }
                    // now we need to set pos to the position after the one we just read
                    pos = i + 1;
                    break inner;
                }
            }
            if (!finished)
            {
                // The line runs on into the next read, so keep the part read so far.
                buffer.append(chars, pos, count - pos);
                pos = count;
            }
            else
                return result;
        }    
    }

}
