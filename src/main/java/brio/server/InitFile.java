/*
 * Loads and queries settings from a key=value initialization file. readProperties parses a file
 * byte by byte into a caller-supplied Properties. It treats the admin password entry specially:
 * its value begins with a fixed 20-byte field that may be binary, and whether that field is in the
 * older format is recorded in a flag kept on the instance. getIniProperty reads the instance's own
 * property table, first by exact key, then case-insensitively, and finally through an optional
 * translation bundle. filePathSetupChecking combines such a lookup with a check that the named
 * path exists, logging a configuration error when either step fails.
 */
package brio.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

class InitFile {
   /**
    * Fallback that getInstalledDir returns while no installed directory has been set.
    */
   protected static final String ODS_INI_DIR = "..";

   protected static final String ODS_ADMIN_PASSWORD = "BQ_ADMIN_PASSWORD";
   protected static final String ODS_COUNTRY = "BQ_COUNTRY";
   protected static final String ODS_LANGUAGE = "BQ_LANGUAGE";
   protected static final String ODS_LOG_PATH_LABEL = "BQ_LOG_DIRECTORY";

   // Name of the initialization file
   protected static final String ODS_INI_FILE = "ODS.ini";

   // These are for ODS.ini file processing
   private String              m_ODSInstalledDir = null;
   private Properties          m_iniProperties = null;
   private Translation         m_translationBundle = null;
   /**
    * Becomes true once a parsed admin password field contains any byte other than a digit or '-'.
    */
   private boolean             m_old55Password = false;

   // Define an exception class to use to bail from the ODS.ini file parser
   static class CantReadAdminPasswordException extends Exception {
      private final  InitFile       initFile;

      CantReadAdminPasswordException(InitFile initFile) {
         this.initFile = initFile;
      }
   }

   public InitFile() {
      m_iniProperties = new Properties();
   }

   public static boolean fileExists(String filePath) {
      File    thisFile = new File(filePath);

      return (thisFile.exists());
   }

   public boolean filePathSetupChecking(String configAttr) {
      String iniValue = null;

      // When the key is undefined, the helper logs its own error, so each call logs at most one
      // message.
      if (isOSDSettupAttributeDefined(configAttr)) {
         iniValue = getIniProperty(configAttr);

         if (new File(iniValue).exists()) {
            return true;
         }
         else {
            Log.logStandardMessage("ODS Configuration Error: "+configAttr+" doesn't exist.");
            return false;
         }
      }
      else {
         return false;
      }
   }

   public String getIniProperty(String iniProperty) {
      // The exact-case lookup runs first; with only BQ_Country stored, a request for BQ_COUNTRY
      // misses here but matches in the loop below.
      String value = (String)m_iniProperties.get(iniProperty);
      
      if (value == null) {
         Enumeration  properties = m_iniProperties.propertyNames();
         
         while (properties.hasMoreElements()) {
            String property = (String)properties.nextElement();
            
            if (property.equalsIgnoreCase(iniProperty)) {
               // A case-insensitive match returns at once, so the translation bundle is consulted
               // only when no key matches in any case.
               return (String)m_iniProperties.get(property);
            }
         }
      }

      if (value == null  &&  m_translationBundle != null) {
         value = m_translationBundle.getString(iniProperty);
      }

      return value;
   }

   public String getInstalledDir() {
      return (m_ODSInstalledDir != null) ? m_ODSInstalledDir : ODS_INI_DIR;
   }

   public Translation getTranslationBundle() {
      return m_translationBundle;
   }

   public Properties getinitProperties() {
      return m_iniProperties;
   }

   public boolean getold55PwdFlag() {
      return m_old55Password;
   }

   private boolean isOSDSettupAttributeDefined(String propertyName) {
      String value = getIniProperty(propertyName);

      if (value == null) {
         Log.logStandardMessage("ODS Configuration Error:  "+propertyName+" is not defined in ODS.ini file");
         return false;
      }
      else {
         return true;
      }
   }

   /**
    * Accepts only '-' and the ASCII digits, which is how a numeric-text password field is told
    * apart from a binary one.
    */
   private boolean isValidNumberChar(int c) {
      switch (c) {
         case '-':
         case '0':
         case '1':
         case '2':
         case '3':
         case '4':
         case '5':
         case '6':
         case '7':
         case '8':
         case '9':
            return true;

         default:
            return false;
      }
   }

   public void readProperties(Properties props, File initFile, Log log) {
       boolean          read = true;
      FileInputStream   initIn = null;

      try {
         // Open the initialization file
         initIn = new FileInputStream(initFile);
         
         while (read) {
            // Read in the key
            StringBuffer      word = new StringBuffer();
            int               c = 0;
            
            // Each byte is taken as one char, so keys are read correctly only when they are
            // single-byte text.
            while ((c = initIn.read()) != -1  &&  c != '='  &&  c != '\r'  &&  c != '\n') {
               word.append((char) c);
            }
            
            // A line break before any '=' marks a line with no value, and CRLF or LF moves on to
            // the next line. A CR not followed by LF leaves c holding the byte after it, so
            // parsing stops unless that byte is '='.
            if (c == '\r') {
               if ((c = initIn.read()) == '\n')
                  continue;
            }
            else if (c == '\n')
               continue;
            
            // End of file, or a stray byte after a lone CR, stops parsing.
            if (c != '=') {
               break;
            }
            
            String   key = word.toString().trim();
            
            // Read in the value
            word = new StringBuffer();

            if (key.equals(ODS_ADMIN_PASSWORD)) {
               // Read the 20 bytes of the default password or the binary
               // password field that follows the '=' sign on the
               // BQ_ADMIN_PASSWORD line
               int         passwdLength = 20;
               byte []     buffer = new byte[passwdLength];

               
               // A short read, such as the file ending within 20 bytes after '=', aborts parsing
               // through the catch block below, and entries stored before it stay in props.
               if (initIn.read(buffer) != passwdLength) {
                  throw new CantReadAdminPasswordException(this);
               }
               
               // Determine if the admin password is in the old 5.5 format
               // (any byte that is not a digit or '-')
               for (int index = 0; index < buffer.length; index++) {
                  if (!isValidNumberChar(buffer[index])) {
                     // The flag is only ever set here and never cleared, so it stays true across
                     // later reads until setold55PwdFlag resets it.
                     m_old55Password = true;
                     
                     break;
                  }
               }
               
               // Convert the admin password into a string
               if (m_old55Password) {
                  for (int index = 0; index < buffer.length; index++) {
                     // Old-format bytes become their signed decimal values joined together; for
                     // example, bytes 0x01 and 0xFF give "1-1".
                     word.append(Integer.toString(buffer[index]));
                  }
               }
               else {
                  for (int index = 0; index < buffer.length; index++) {
                     word.append((char)buffer[index]);
                  }
               }
            }
            
            // Reads the rest of the line; for the password key this appends to the 20 bytes
            // already collected.
            while ((c = initIn.read()) != -1  &&  c != '\r'  &&  c != '\n') {
               word.append((char) c);
            }
            
            String   value = word.toString().trim();
            
            // Add this key/value to the list of properties
            if (c != '\r'  ||  initIn.read() == '\n') {
               props.put(key, value);
            }
            else {
               break;
            }
         }
         
         initIn.close();
      } 
      catch (Exception e) {
         System.out.println("Exception ---> " + e);
         // The exception is always printed to standard output, but it is logged only when a Log
         // instance is passed in; that instance is only checked for null and never used.
         if (log != null) Log.logException("Can't read properties from " + initFile.getName() + " (exception " + e + ")", e);
         try {
            if (initIn != null) initIn.close();
         }
         catch (Exception ex) {
         }
      }

   }

   public void setInstalledDir(String installedDirectory) {
      m_ODSInstalledDir = installedDirectory;
   }

   public void setTranslationBundle(Translation translationBundle) {
      m_translationBundle =translationBundle;
   }

   public void setold55PwdFlag(boolean old55PwdFlag) {
      m_old55Password = old55PwdFlag;
   }
}
