package brio.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * File-backed byte blob used either for reading or for writing. Every I/O error is swallowed, so a
 * failed open leaves the stream null and later reads or writes do nothing.
 */
public class BQFile implements ByteBlob
{	
	// Instance data definition              
	private FileOutputStream	m_outputStream	= null;
	private FileInputStream 	m_inputStream   	= null;
	private File 		 			m_file          	= null;
	private String          			m_filename      	= null;
	private long            			m_fileSize      	= 0;
	private long				m_bytesRead		= 0;
	private boolean				m_okToKillTempFile = true;
	//--------------------------------------------------------------------------
	// Class constructor
	//--------------------------------------------------------------------------
	public BQFile() 
	{
	}
	/**
	 * Pass false to keep the file after it has been fully read, whatever the keep-temp setting.
	 */
	public BQFile(boolean okToKillTempFile) 
	{
		m_okToKillTempFile = okToKillTempFile;
	}
	
	//--------------------------------------------------------------------------
	// Method to close the underlying input or output stream
	//--------------------------------------------------------------------------
	public void close()
	{
		// Only one stream is open at a time. If neither was opened, the resulting exception is
		// ignored.
		try
		{
			// check first if we are doing input or doing output
			// and close the appropriate handle
			if (m_outputStream != null)
				m_outputStream.close();
			else
				m_inputStream.close();
		}
		// Relax ...
		catch (Exception ignored) 
		{
		}
	}
	
	//--------------------------------------------------------------------------
	// Method to obtain the filename of the file object
	//--------------------------------------------------------------------------
	public String getFileName()
	{
		return m_filename;
	}

	//--------------------------------------------------------------------------
	// Method to obtain the size of the file object
	//--------------------------------------------------------------------------
	public int getSize()
	{
		// Return the previously cached file size if we have it
		if (m_fileSize > 0)
			return ((int)m_fileSize);
	
		// Compute file size from underlying File object
		m_fileSize = m_file.length();
		return ((int)m_fileSize);
	}

	//--------------------------------------------------------------------------
	// Method to open an existing file for input
	//--------------------------------------------------------------------------
	public void newInputFile(String filename)
	{
		try
		{
			// Save the filename associated with this file object
			m_filename = filename;

			// Create a reference to the underlying file object
			m_file = new File(filename);
	
			// Construct file descriptor for the specified file
			m_inputStream = new FileInputStream(m_file);
		}
		// Relax ...
		catch (Exception ignored) 
		{
		}
	}

	//--------------------------------------------------------------------------
	// Method to create a new output file with a unique name
	//--------------------------------------------------------------------------
	public void newOutputFile()
	{
		try
		{
			// Save the filename associated with this file object
			m_filename = uniqueFileName();
			
			// Construct file descriptor for the specified file
			m_file = new File(m_filename);
			
			// Construct the underlying output stream using the File object abstraction
			m_outputStream = new FileOutputStream(m_file);
		}
		// Relax ...
		catch (Exception ignored) 
		{
		}
	}

	//--------------------------------------------------------------------------
	// Method to create a new output file with the given name
	//--------------------------------------------------------------------------
	public void newOutputFile(String filename)
	{
		try
		{
			// Save the filename associated with this file object
			m_filename = filename;
			
			// Construct file descriptor for the specified file
			m_file = new File(m_filename);
			
			// Construct the underlying output stream from the file name
			m_outputStream = new FileOutputStream(filename);
		}
		// Relax ...
		catch (Exception ignored) 
		{
		}
	}
	
	//--------------------------------------------------------------------------
	// Method to read raw bytes from the underlying file
	//--------------------------------------------------------------------------
	public void readBytes(byte[] byteArray, int numBytesToRead)
	{
		try
		{
			// Reads until the requested length is there or the file ends, and counts the bytes read.
			m_bytesRead += m_inputStream.readNBytes(byteArray, 0, numBytesToRead);
			// if we are at the end of the file and haven't erased the file
			// already, do the erasing now
			if (m_bytesRead==m_fileSize)
			{
				m_inputStream.close();
				// The file is deleted only when the keep-temp setting is off and this object was
				// built with okToKillTempFile true (the default).
				if (!SystemEnvironment.getKeepTempFileSetting()  && m_okToKillTempFile)
					m_file.delete();				
			}
		}	
		// Relax ...
		catch (Exception ignored) 
		{
		}
	}
	
	//---------------------------------------------------------------------
	// Method to generate a unique temporary file name
	//---------------------------------------------------------------------
	public static String uniqueFileName()
		{
		// Uses the same temporary naming as ODSFile.
		return(ODSFile.uniqueFileName());
		}
		
	//--------------------------------------------------------------------------
	// Method to write raw bytes to the underlying file
	//--------------------------------------------------------------------------
	public void writeBytes(byte[] byteArray, int numBytesToWrite)
	{
		try
		{
			// Write bytes to the underlying output stream
			m_outputStream.write(byteArray, 0, numBytesToWrite);
		}	
		// Relax ...
		catch (Exception ignored) 
		{
		}
	}
}
