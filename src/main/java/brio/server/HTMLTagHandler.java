package brio.server;

import java.io.Writer;

// Writes the replacement for one tag of an HTML template (see HTMLParser)
interface HTMLTagHandler
{
  public String getTag();

  public void replaceTag(Writer writer, String args, boolean flag);

  public void replaceTag(Writer writer, String args, boolean flag, boolean refresh, String folderName, String searchCriteria, boolean docOverride);
}
