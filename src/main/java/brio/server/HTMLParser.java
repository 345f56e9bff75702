/*
 * Reads the whole template into memory, then scans it once, copying text through until a '<' opens
 * a name that one of the handlers claims; the text of that tag goes to the handler, whose output
 * replaces it. The public entry points differ only in which handler overload is called and with
 * which extra values.
 */
package brio.server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

// Copies an HTML template to a writer; a tag <NAME args> whose NAME is a handler's tag (any case)
// is replaced by what that handler writes. args is the text up to the closing '>' outside double quotes.
class HTMLParser
{
  public static void replaceTagWithString(Reader reader, Writer writer, HTMLTagHandler[] tagHandlers)
    throws IOException
  {
    // This form calls the short handler overload, always with false as its flag.
    replaceTags(reader, writer, tagHandlers, true, false, false, null, null, false);
  }

  public static void replaceTagWithString(Reader reader, Writer writer, HTMLTagHandler[] tagHandlers, boolean flag, boolean lite)
    throws IOException
  {
    replaceTags(reader, writer, tagHandlers, false, flag, lite, null, null, false);
  }

  public static void replaceTagWithString(Reader reader, Writer writer, HTMLTagHandler[] tagHandlers, boolean flag, boolean lite, String folderName, String searchCriteria, boolean docOverride)
    throws IOException
  {
    replaceTags(reader, writer, tagHandlers, false, flag, lite, folderName, searchCriteria, docOverride);
  }

  private static void replaceTags(Reader reader, Writer writer, HTMLTagHandler[] tagHandlers, boolean shortForm, boolean flag, boolean lite, String folderName, String searchCriteria, boolean docOverride)
    throws IOException
  {
    StringBuffer buffer = new StringBuffer();
    char[] chars = new char[4096];
    int n;
    while ((n = reader.read(chars)) != -1)
    {
      buffer.append(chars, 0, n);
    }
    String text = buffer.toString();
    int len = text.length();
    int i = 0;
    while (i < len)
    {
      if (text.charAt(i) != '<')
      {
        writer.write(text.charAt(i++));
        continue;
      }
      // The name ends at whitespace or '>': "<FOLDER id=3>" gives "FOLDER", and "</B>" gives "/B".
      int nameEnd = i + 1;
      while ((nameEnd < len) && (text.charAt(nameEnd) != '>') && (!Character.isWhitespace(text.charAt(nameEnd))))
      {
        nameEnd++;
      }
      HTMLTagHandler handler = findHandler(tagHandlers, text.substring(i + 1, nameEnd));

      // The tag ends at the first '>' outside double quotes
      int tagEnd = nameEnd;
      boolean inQuotes = false;
      // A '>' inside double quotes, as in <T a=">">, does not end the tag.
      while ((handler != null) && (tagEnd < len) && ((inQuotes) || (text.charAt(tagEnd) != '>')))
      {
        if (text.charAt(tagEnd++) == '"')
        {
          inQuotes = !inQuotes;
        }
      }
      // Only '<' and the name are written here; the rest is copied by the main loop, so a later
      // '<' is still examined, and a claimed tag with no closing '>' stays as text.
      if ((handler == null) || (tagEnd == len))
      {
        writer.write(text, i, nameEnd - i);
        i = nameEnd;
        continue;
      }

      // args keeps the whitespace after the name, e.g. " id=3"; it is empty for "<T>".
      String args = text.substring(nameEnd, tagEnd);
      if (shortForm)
      {
        handler.replaceTag(writer, args, false);
      }
      else
      {
        handler.replaceTag(writer, args, flag, lite, folderName, searchCriteria, docOverride);
      }
      i = tagEnd + 1;
    }
  }

  private static HTMLTagHandler findHandler(HTMLTagHandler[] tagHandlers, String name)
  {
    for (int i = 0; i < tagHandlers.length; i++)
    {
      if (name.equalsIgnoreCase(tagHandlers[i].getTag()))
      {
        return tagHandlers[i];
      }
    }
    return null;
  }
}
