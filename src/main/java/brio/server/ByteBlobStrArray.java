package brio.server;

public final class ByteBlobStrArray implements MemberAccessor, ByteBlob
{
	private ByteBlob m_byteBlob;	// passed in
	private byte[] m_dataBuffer;
	private int m_bufferSize;
	private int m_serializationOffset;	// guarded by "this"

public ObjectDescription describeObject()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setFieldType(ObjectDescription.BYTEBLOB_TYPE);	// m_byteBlob

		return description;
	}

	public ObjectDescription getMembers()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setField(this);					// m_byteBlob

		return description;
	}
	
	public int getSize()
	{
		return m_bufferSize;
	}
	
	public synchronized void readBytes(byte[] aBuffer, int aBytesToRead)
	{
		try
		{
			// note that the data buffer was serialized into is being rescued
			// with this code to be later reserialized by the getMembers method.
			// there's no serialization issues because serialization is not
			// reentrant and because anyone attempting to reserialize this object
			// will use the getMembers method.
			System.arraycopy(m_dataBuffer, m_serializationOffset, aBuffer, 0, aBytesToRead);
			if (m_serializationOffset + aBytesToRead < m_bufferSize)
			{
				m_serializationOffset += aBytesToRead;
			}
			else
			{
				m_serializationOffset = 0;
			}
		}
		catch (Exception e)
		{
		}				
	}

	public void setMembers(ObjectDescription description)
	{
		// A shallow copy of the members is implemented here.
		m_byteBlob = description.getByteBlob(0);
		
		m_bufferSize = m_byteBlob.getSize();
		m_dataBuffer = new byte[m_bufferSize];
		m_byteBlob.readBytes(m_dataBuffer, m_bufferSize);
		
		m_serializationOffset = 0;
	}
}
