/*
 * Loads one locale's translation properties file into a resource bundle, then returns its strings
 * and opens file readers and writers in the character set the bundle declares. The constructor
 * reads the file once. Its CHARSET entry drives getEncoding, and getString, openReader and
 * openWriter each consult that on every call. The bundle field is set only by the constructor, so
 * a built instance always has one.
 */
package brio.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

class Translation {

	private PropertyResourceBundle m_translationBundle;

	Translation( String fileName, Locale locale ) {
		InputStream fileStream = null;

		try {
			// The path is the base name, an underscore, the locale's string form and
			// ".properties"; for example "msgs" with Locale("en","US") opens
			// "msgs_en_US.properties".
			fileStream = new FileInputStream( new File( fileName + "_" + locale.toString() + ".properties" ) );
			m_translationBundle = new PropertyResourceBundle( fileStream );
		}
		catch( FileNotFoundException exp ) {
			Log.logException( "Can't create translation instance", exp );
			// Open and read failures are logged and rethrown as the unchecked
			// MissingResourceException, so no instance without a bundle is ever returned.
			throw new MissingResourceException( exp.toString(), getClass().getName(), fileName );
		}
		catch( IOException exp ) {
			Log.logException( "Can't create translation instance", exp );
			throw new MissingResourceException( exp.toString(), getClass().getName(), fileName );
		}
		finally {
			// Close the file
			try {
				if( fileStream != null )
					fileStream.close();
			}
			catch( Exception exp1 ) {
			}
		}
	}

    public String getEncoding() {
        // Throws MissingResourceException when the bundle has no CHARSET key; getEncoding itself
        // does not catch it.
        String charset = m_translationBundle.getString( "CHARSET" );

        // Declared names are matched ignoring case and turned into Java's older charset names,
        // e.g. "iso8859-5" gives "ISO8859_5"; an unmatched name is returned unchanged.
        if ( charset.equalsIgnoreCase("Shift-JIS") ) {
            return "SJIS";
        }
        else if( charset.equalsIgnoreCase("UTF-8") ) {
            return "UTF8";
        }
        else if( charset.equalsIgnoreCase("ISO8859-1") ) {
            return "ISO8859_1";
        }
        else if( charset.equalsIgnoreCase("ISO8859-2") ) {
            return "ISO8859_2";
        }
        else if( charset.equalsIgnoreCase("ISO8859-3") ) {
            return "ISO8859_3";
        }
        else if( charset.equalsIgnoreCase("ISO8859-4") ) {
            return "ISO8859_4";
        }
        else if( charset.equalsIgnoreCase("ISO8859-5") ) {
            return "ISO8859_5";
        }
        else if( charset.equalsIgnoreCase("ISO8859-6") ) {
            return "ISO8859_6";
        }
        else if( charset.equalsIgnoreCase("ISO8859-7") ) {
            return "ISO8859_7";
        }
        else if( charset.equalsIgnoreCase("ISO8859-8") ) {
            return "ISO8859_8";
        }
        else if( charset.equalsIgnoreCase("ISO8859-9") ) {
            return "ISO8859_9";
        }

        return charset;

    }

	String getHTMLTextHeader() {
       	// Uses the CHARSET text as returned by getString, not the Java name from getEncoding.
       	return  "Content-type: text/html; charset=" + getString("CHARSET") + "\r\n\r\n";
	}

	String getString( String key ) {

        String result = null;

		try {
			String resultString = m_translationBundle.getString( key );

			if ( resultString != null ) {
				String sEncoding = getEncoding();
				if ( sEncoding.equals("UTF8") ) {
					result = resultString;
				}
				else {
					// Take each char as a byte and decode the bytes with the bundle's encoding
					StringBuffer sbSource = new StringBuffer( resultString );
					char []chSource = new char[sbSource.length()];
					sbSource.getChars( 0, sbSource.length(), chSource, 0 );

					byte []bySource = new byte[chSource.length];

					// Each char keeps only its low 8 bits, so the bytes rebuilt here match the
					// file only where the bundle produced one char per byte.
					for ( int nIndex = 0; nIndex < bySource.length; ++nIndex )
						bySource[nIndex] = ( byte )chSource[nIndex];

					ByteArrayInputStream sourceStream = new ByteArrayInputStream( bySource );
					LineNumberReader sourceReader = new LineNumberReader( new InputStreamReader( sourceStream, sEncoding ) );
	
					// Only the text up to the first line break is returned, and an empty value
					// yields null.
					result = sourceReader.readLine();
				}
			}
		}
		catch ( UnsupportedEncodingException exp ) {
            // A missing key, a missing CHARSET or an unknown encoding all make this method return
            // null rather than throw.
            return null;
		}
		catch ( IOException exp ) {
            return null;
		}
		catch ( MissingResourceException exp ) {
            return null;
		}

		return result;
	}

    public Reader openReader(String fileName) throws FileNotFoundException {
        String encoding = getEncoding();
        BufferedReader r = null;

        try {
            // FileNotFoundException reaches the caller. An unsupported encoding is only logged,
            // and the method then returns null.
            r = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), encoding));
        }
        catch (UnsupportedEncodingException exp) {
            Log.logException("openReader: we got an unsupported encoding exception. charset = " + getString("CHARSET") + " encoding = " + encoding, exp );
		}
        return r;
    }

    public Writer openWriter(String fileName) throws IOException {
        String encoding = getEncoding();
        BufferedWriter w = null;

        try {
            w = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(fileName), encoding));
        }
        catch (UnsupportedEncodingException exp) {
            Log.logException("openWriter: we got an unsupported encoding exception. charset = " + getString("CHARSET") + " encoding = " + encoding, exp );
		}

        // As in openReader, null is returned after an unsupported-encoding log entry.
        return w;
    }

} // End class Translation
