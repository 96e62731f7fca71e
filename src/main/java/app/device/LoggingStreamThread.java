/*
 * Reads a stream line by line on its own thread and writes each line to the logger at the level
 * named by level, prefixed with prefix. Reading stops at end of stream, and the reader, and with
 * it the stream, is closed when run ends.
 */
package app.device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingStreamThread extends Thread
{
    static Logger   logger = LoggerFactory.getLogger(LoggingStreamThread.class);
    
    InputStream     input;
    private final String        level;
    
    String prefix;
    
    public LoggingStreamThread(String level, InputStream in, String prefix)
    {
        this.level = level;
        this.input = in;
        this.prefix = prefix;
    }
    
    public void run()
    {
        
        try (BufferedReader br = new BufferedReader(new InputStreamReader(this.input)))
        {
            String line = "";
            while ((line=br.readLine())!=null) 
            {
                // Lines are logged only when prefix is non-empty, and only for the levels info,
                // error, warn or debug, matched ignoring case; any other line is read and dropped.
                if( !StringUtils.isEmpty(prefix) )
                {
                    if(level.equalsIgnoreCase("info"))
                        logger.info(prefix + " " + line);
                    else if(level.equalsIgnoreCase("error"))
                        logger.error(prefix + " " + line);
                    else if(level.equalsIgnoreCase("warn"))
                        logger.warn(prefix + " " + line);
                    else if(level.equalsIgnoreCase("debug"))
                        logger.debug(prefix + " " + line);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

}
