package brio.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Append-only store of objects addressed by row number, counted from 0 in write order. With
 * m_useMemoryCache set, objects are held by reference in a Vector. Otherwise each object is
 * serialized and appended to a scratch file.
 */
class SequentialObjectCacheFile
{
	// internal class
	class ObjectCatalog
	{
		private Hashtable m_rowLocationTable = null;
		private long m_totalObjects = 0;
		public ObjectCatalog()
		{
			// initialize catalog
			m_rowLocationTable = new Hashtable();
		}
		public ObjectInfo getObjectLocation(int rowNumber)
		{
			Integer keyNumber = new Integer(rowNumber);
			return (ObjectInfo)m_rowLocationTable.get(keyNumber);
		}
		public long getTotalObjects()
		{
			return m_totalObjects;
		}
		public void setObjectLocation(int rowNumber, ObjectInfo objectInfo)
		{
			// associate row number with ObjectInfo
			Integer keyNumber = new Integer(rowNumber);
			// associate key with value
			m_rowLocationTable.put(keyNumber, objectInfo);
			// The total serves as the bound for valid rows. This holds because writeObject hands
			// out unique, consecutive row numbers starting at 0.
			m_totalObjects++;
		}
	}
	// internal class
	class ObjectInfo
	{
		public long m_filePosition = 0;
		public long m_objectSize = 0;
		public ObjectInfo(long filePosition, long objectSize)
		{
			m_filePosition = filePosition;
			m_objectSize = objectSize;
		}
	}
	
	private static final String FILE_PRIVILEGE = "rw";
	private File m_file = null;
	private RandomAccessFile m_cacheFile = null;
	private ObjectCatalog m_objectCatalog = null;
	private int m_currentWriteRowNumber = 0;
	private long m_currentWritePosition = 0;
	private int m_currentReadRowNumber = 0;
	private Vector m_memoryCache = null;
	private boolean m_useMemoryCache = true;

	/**
	 * The "rw" mode creates the file if it is absent. Content already in an existing file is not
	 * cataloged, so reads see only objects written through this instance.
	 */
	public SequentialObjectCacheFile(File cacheFile) throws IOException
	{
		m_file = cacheFile;
		m_cacheFile = new RandomAccessFile(cacheFile, FILE_PRIVILEGE);
		m_objectCatalog = new ObjectCatalog();
		m_memoryCache = new Vector();
	}
	
	public SequentialObjectCacheFile(String cacheFileName) throws IOException
	{
		m_file = new File(cacheFileName);
		m_cacheFile = new RandomAccessFile(cacheFileName, FILE_PRIVILEGE);
		m_objectCatalog = new ObjectCatalog();
		m_memoryCache = new Vector();
	}

	/**
	 * The scratch file is closed and deleted. In memory mode the held references are dropped too.
	 */
	public void close() throws IOException
	{
		if (m_useMemoryCache == false)
		{
			m_cacheFile.close();
			m_file.delete();
		}
		else
		{
			m_memoryCache.removeAllElements();
			m_cacheFile.close();
			m_file.delete();
		}
	}
	
	/**
	 * Synchronized on the instance because the memory path calls it under the m_memoryCache lock
	 * and the file path under the m_cacheFile lock. Neither of those locks alone serializes the
	 * counter.
	 */
	private synchronized int getRowNumberBeforeIncrement()
	{
		int rowNumber = m_currentWriteRowNumber;
		m_currentWriteRowNumber++;
		return rowNumber;
	}
	
	public long getTotalObjects()
	{
		if (m_useMemoryCache == true)
		{
			return m_memoryCache.size();
		}
		return m_objectCatalog.getTotalObjects();
	}
	
	/**
	 * Uses m_currentReadRowNumber, which each read advances to the row after the last one read.
	 */
	public Object readObject() throws IOException, ClassNotFoundException, ObjectNotInCatalogException, ObjectNotFoundException
	{
		return readObject(m_currentReadRowNumber);
	}

	public Object readObject(int rowNumber) throws IOException, ClassNotFoundException, ObjectNotInCatalogException, ObjectNotFoundException
	{
		Object object = null;
		if (m_useMemoryCache == true)
		{
			// validate row number
			if (rowNumber >= 0 && (rowNumber + 1) <= m_memoryCache.size())
			{
				// next value to be read
				m_currentReadRowNumber = rowNumber + 1;
				// return reference to object
				return m_memoryCache.elementAt(rowNumber);
			}
			throw new ObjectNotInCatalogException();
		}
		// validate row number
		if (rowNumber < 0 || (rowNumber + 1) > m_objectCatalog.getTotalObjects())
		{
			throw new ObjectNotInCatalogException();
		}
		// get object location in the index file
		ObjectInfo objectInfo = m_objectCatalog.getObjectLocation(rowNumber);
		if (objectInfo != null)
		{
			byte[] serializedObject = null;
			// get an exclusive lock on the cache file
			synchronized (m_cacheFile)
			{
				// clear object
				object = null;
				// seek to the location in the file
				m_cacheFile.seek(objectInfo.m_filePosition);
				// read in serialized value
				// create byte array to read in the serialized value
				serializedObject = new byte[(int)objectInfo.m_objectSize];
				// read serialized object
				m_cacheFile.read(serializedObject);
				// next value to be read
				m_currentReadRowNumber = rowNumber + 1;
			}
			// create InputStream from the byte array
			ByteArrayInputStream bais = new ByteArrayInputStream(serializedObject);
			// open ObjectInputStream
			ObjectInputStream objectInputStream = new ObjectInputStream(bais);
			object = objectInputStream.readObject();
		}
		else
		{
			throw new ObjectNotFoundException();
		}
		return object;
	}
	
	public int writeObject(Object object) throws IOException
	{
		if (m_useMemoryCache == true)
		{
			// Adding and numbering under one lock keeps the returned row number equal to the
			// element's Vector index.
			synchronized (m_memoryCache)
			{
				m_memoryCache.addElement(object);
				return getRowNumberBeforeIncrement();
			}
		}
		// create output stream for the serialized object
		ByteArrayOutputStream serializedObjectBuffer = new ByteArrayOutputStream();
		// create writable serialized stream
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(serializedObjectBuffer);
		// write object to the stream
		objectOutputStream.writeObject(object);
		// store output stream to a byte array
		byte[] serializedObject = serializedObjectBuffer.toByteArray();
		// The write seeks to m_currentWritePosition explicitly because readObject moves the same
		// file pointer. The row number and catalog entry are taken inside the same lock, so row
		// order matches file order.
		int rowNumber = 0;
		// get an exclusive lock on the cache file
		synchronized (m_cacheFile)
		{
			// seek to the location in the file
			m_cacheFile.seek(m_currentWritePosition);
			// write serialized object to the file
			m_cacheFile.write(serializedObject);
			rowNumber = getRowNumberBeforeIncrement();
			// save file location into the catalog
			m_objectCatalog.setObjectLocation(rowNumber, new ObjectInfo(m_currentWritePosition, serializedObject.length));
			// next relative position based upon the size of the last object being writen
			m_currentWritePosition = m_cacheFile.getFilePointer();
		}
		// return row location of object in cache file
		return rowNumber;
	}
}
