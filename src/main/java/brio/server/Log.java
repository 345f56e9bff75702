package brio.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class providing a logging service.
 */
public final class Log {
   public static int DISABLED_LOG_MODE = 0;
   public static int STANDARD_LOG_MODE = 1;
   public static int TRACE_LOG_MODE = 2;
   public static int DEBUG_LOG_MODE = 3;

   private static String LOGFILENAME = "ODSNode.log";
   private static int MAXLOGFILES = 5;

   private String m_logPath = null;
   private File m_logFile = null;
   private int m_maxLogFiles = MAXLOGFILES;

   private static int s_logMode = DISABLED_LOG_MODE;
   private static FileWriter s_fileWriter = null;
   private static PrintWriter s_Writer = null;
   private static RandomAccessFile s_file = null;
   private static boolean s_enableLogging = false;
   private static SimpleDateFormat s_formatter = null;
   private static boolean s_debugMode = false;

   /**
    * Creates a new log object used for writing to the log, keeping the default maximum
    * number of log files. See the four-argument constructor for the rolling behaviour.
    *
    * @param    logFileName      The name of the log file (no path info).
    * @param    logPath          The path directory for the log file.
    * @param    logMode          The log mode value used to determine the vebosity of log output.
    *
    * @exception  IOException   Thrown if unable to create a new log file.
    */
   public Log(String logFileName, String logPath, int logMode) throws IOException {
      this(logFileName, logPath, logMode, MAXLOGFILES);
   }

     /**
       * Creates a new log object used for writing to the log. With log rolling and support for
       * setting a maximum number of log files, any old file matching the specified filename will be renamed
       * from <filename>.ext to <filename>_1.ext, <filename>_1.ext to <filename>_2.ext and so on up to a max of
       * "maxLogFiles - 1". So if creating a log file with the passed in filename of ODSNode.log, any existing
       * ODSNode.log file will have a _1 appended to the filename and the new log file will be named ODSNode.log.
       * Each subsequent invocation will result in all existing ODSNode* files being
       * incremented by 1. If the maximum number of log files is reached, then the oldest file is discarded.
       *
       * @param    logFileName      The name of the log file (no path info).
       * @param    logPath          The path directory for the log file.
       * @param    logMode          The log mode value used to determine the vebosity of log output.
       * @param    maxLogFiles      The maximum log files value; ignored unless positive.
       *
       * @exception  IOException   Thrown if unable to create a new log file.
       */
      public Log(String logFileName, String logPath, int logMode, int maxLogFiles) throws IOException {
         int    dotIndex = -1;
         String baseName = null;
         int    fileIndex = -1;
         int    extIndex = 1;
         String extension = "";
         int    fileIndexToStart = -1;
         File   tempFile = null;
         String newName = null;
         String renameFailedMsg = null;

         m_logPath = logPath;
         s_logMode = logMode;
            
         if (maxLogFiles > 0) {
            m_maxLogFiles  = maxLogFiles;
         }

         // Get the base part of the logFileName minus the extension
         baseName = logFileName;
         extension = "";
         dotIndex = logFileName.lastIndexOf(".");

         if (dotIndex > 0) {
            baseName = logFileName.substring(0, dotIndex);
            extension = logFileName.substring(dotIndex);
         }

         // Create the logName from the passed in information
         m_logFile = new File(logPath+File.separator+baseName+extension);
         
         if (m_logFile.exists()) {
            for (fileIndex = m_maxLogFiles - 1; fileIndex >= 0; fileIndex--) {
               tempFile = null;
               newName = null;

               if(fileIndex == 0) { // Start with original name and increment up
                  tempFile = m_logFile;
               } else {  // Start with logfile names as defined by maxLogFiles minus 1
                  tempFile = new File(logPath+File.separator+baseName+"_"+fileIndex+extension);
               }

               if (tempFile.exists()) {
                  if (fileIndex == m_maxLogFiles - 1) {
                     tempFile.delete(); 
                  }
                  else {
                     newName = logPath+File.separator+baseName+"_"+(fileIndex+1) + extension;                 
                     
                     if (!tempFile.renameTo(new File(newName))) {
                        // Renaming of old log file failed
                        renameFailedMsg = "Unable to rename log file: "+ tempFile.getPath();
                     }
                  } 
               }
            }
         }
            
         s_enableLogging = (s_logMode != DISABLED_LOG_MODE);

         if (s_enableLogging) {
            if (s_fileWriter != null) {
               s_fileWriter.close();
            }

            s_fileWriter = new FileWriter(m_logFile);
            s_Writer = new PrintWriter(s_fileWriter);
            s_formatter = new SimpleDateFormat("MM-dd-y hh:mm:ss a", SystemEnvironment.getUSLocale());
         }
         
         if (renameFailedMsg != null) {
            Log.logStandardMessage(renameFailedMsg);
         }

      }

      public void close() {
         if (s_enableLogging) {
            try {
               if (s_fileWriter != null) {
                  s_fileWriter.close();
               }
            } catch (IOException e) {System.out.println("Can't close log file");}
         }
      }

      public void deleteLogFile() {
         if (s_enableLogging) {
            try {
               s_fileWriter.close();
            } catch (IOException e) {System.out.println("Can't close log file");}
            m_logFile.delete();
         }
      }

   public static boolean getDebugMode() {
      return s_debugMode;
   }

   public String getLogFileName() {
      return m_logFile.getAbsolutePath();
   }

   /**
    * Return the current log mode, one of:
    * <ul><code>
    * <br> <code>Log.DISABLED_LOG_MODE == 0</code>
    * <br> <code>Log.STANDARD_LOG_MODE == 1</code>
    * <br> <code>Log.TRACE_LOG_MODE    == 2</code>
    * <br> <code>Log.DEBUG_LOG_MODE    == 3</code>
    * </ul></code>
    *
    * @return  Returns the log mode.
    */
   public static int getLogMode() {
      return s_logMode;
   }

   public static void logDebugMessage(String message) {
      if (s_logMode == DEBUG_LOG_MODE) {
         writeLine("DEBUG: "+message);
      }
   }

   public static synchronized void logException(String message, Exception e) {
      if (s_enableLogging) {
         writeLineWithTime("EXCEPTION : " + message);
         e.printStackTrace(s_Writer);
         if (e instanceof InvocationTargetException) {
            ((InvocationTargetException)e).getTargetException().printStackTrace(s_Writer);
         }
         s_Writer.flush();
      }
   }

   public static void logStandardMessage(String message) {
      if (s_logMode == STANDARD_LOG_MODE 
          ||  s_logMode == DEBUG_LOG_MODE
          || s_logMode == TRACE_LOG_MODE) {
         writeLineWithTime(message);
      }
   }

   public static void logTraceMessage(String message) {
      if (s_logMode == TRACE_LOG_MODE 
          || s_logMode == DEBUG_LOG_MODE) {
         writeLineWithTime(message);
      }
   }

   public void mergeLogFileTo(String destination) {
      if (s_enableLogging) {
         RandomAccessFile  fOut = null;
         FileInputStream   streamIn = null;
         byte []           buffer = new byte[8096];
         long              length = 0;
         int               bytesRead = 8096;
         File              destFile = null;

         try {

            destFile = new  File(m_logPath + File.separator + destination);
            fOut = new RandomAccessFile(destFile, "rw");

            s_Writer.flush();

            // Measure the log file only after pending output has been flushed
            length = m_logFile.length();

            streamIn = new FileInputStream(m_logFile);
            fOut.seek(destFile.length());

            while (length > 0) {
               bytesRead = streamIn.read(buffer, 0, (int)((length > buffer.length) ? buffer.length : length));
               fOut.write(buffer, 0, bytesRead);
               length -= bytesRead;
            }
         }
         catch (IOException e) {
            Log.logException("IO Exception in mergeLogFileTo", e);
         }
         finally {
            try {
               if (fOut != null) {
                  fOut.close();
               }
               if (streamIn != null) {
                  streamIn.close();
               }
            }
            catch (IOException e) {
               Log.logException("Can't close Log file", e);
            }
         }
      }
   }

   public static void setDebugMode(boolean debug) {
      s_debugMode = debug;
   }

   public void setLogPath(String logPath) {
      m_logPath = logPath;
   }

   public static synchronized void writeFile(String fileName) throws IOException {
      if (s_enableLogging) {
         FileReader      file = new FileReader(new File(fileName));
         BufferedReader  in = new BufferedReader(file);
         String          line = null;

         for (line = in.readLine(); line != null; line = in.readLine()) {
            writeLine(line);
         }
         file.close();
      }
   }

   /**
    * Write a line to the log if logging is enabled.
    * @param message - the message to write to the log.
    */
   public static synchronized void writeLine(String message) {
      if (s_enableLogging) {
         s_Writer.write(message);
         s_Writer.println();
         s_Writer.flush();
      }
   }

   /**
    * Write a line to the log if logging is enabled, prefixing it with the date and time of the logged
    * information.
    * @param message - the message to write to the log.
    */
   private static synchronized void writeLineWithTime(String message) {
      if (s_enableLogging) {
         writeLine(s_formatter.format(new Date()) + " " + message);
      }
   }
}
