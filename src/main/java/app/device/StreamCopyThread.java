/*
 * Copies bytes between a caller's stream and a file on a separate thread. Built with an
 * InputStream, it writes that stream into the file at path; built with an OutputStream, it reads
 * the file at path into that stream. Errors are logged and end the copy.
 */
package app.device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamCopyThread extends Thread
{
    static Logger   logger = LoggerFactory.getLogger(StreamCopyThread.class);
    
    InputStream     input;
    
    String          path;
    private OutputStream output;
    
    public StreamCopyThread(InputStream in, String path)
    {
        this.input = in;
        this.path = path;
    }
    public StreamCopyThread(OutputStream out, String path)
    {
        this.output = out;
        this.path = path;
    }
    
    public void run()
    {
        
        InputStream in  = null;
        OutputStream out = null;
        try
        {
            // The constructor used decides the direction, since output is set only by the
            // OutputStream constructor.
            if(output != null)
            {
                in = new FileInputStream(this.path);
                out = output;
            }
            else
            {
                in = this.input;
                out = new FileOutputStream(this.path);
            }
            IOUtils.copy(in, out);
        }
        catch (Exception e)
        {
            logger.error("", e);
        }
        finally
        {
            // only the stream opened here for path is closed; the given stream stays open
            IOUtils.closeQuietly(output != null ? in : out);
        }

    }

}
