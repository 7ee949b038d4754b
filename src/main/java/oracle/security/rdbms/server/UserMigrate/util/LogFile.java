package oracle.security.rdbms.server.UserMigrate.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The log of a run. Each text is appended as given and written through at once, so the lines of
 * the rows already processed stay in the file when a later row stops the run.
 */
public class LogFile
{
  private Writer m_writer;

  public LogFile( String path) throws LogException
  {
    try
    {
      m_writer = new OutputStreamWriter( new FileOutputStream( path, true), StandardCharsets.UTF_8);
    } catch( IOException ioe)
    {
      throw new LogException( ioe, MsgBundle.getMessage("GUMAMSG_LOG_ERROR") + "::" + path + "::" + ioe.getMessage());
    }
  }

  public void writeLog( String text) throws LogException
  {
    try
    {
      m_writer.write( text);
      m_writer.flush();
    } catch( IOException ioe)
    {
      throw new LogException( ioe, MsgBundle.getMessage("GUMAMSG_LOG_ERROR") + "::" + ioe.getMessage());
    }
  }

  public void close() throws LogException
  {
    try
    {
      m_writer.close();
    } catch( IOException ioe)
    {
      throw new LogException( ioe, MsgBundle.getMessage("GUMAMSG_LOG_ERROR") + "::" + ioe.getMessage());
    }
  }
}
