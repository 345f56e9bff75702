/*
 * Writes a graph of MemberAccessor objects into a paged allocation session and reads it back.
 * serialize walks from the root depth-first. Each object stores its class name and the fields from
 * getMembers, and nested objects are referenced by PersistentHandle and flushed before their
 * parent. The root's handle becomes the session's bootstrap handle. deserialize reads blocks until
 * it reaches the handle at page 1 offset 0, rebuilding each object from describeObject's field
 * types and caching it by handle so later references reuse it. An ObjectRepositoryImpl must exist
 * before construction, and the matching stream must be set before either call.
 */
package brio.server;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Locale;

class ObjectSerialization {
	private InputStream m_inputStream = null;
	private OutputStream m_outputStream = null;
	private MemoryPageBufferManager m_bufferManager = null;
	private MemoryAllocationSession m_allocationSession = null;
	/**
	 * Taken from the static value set by the newest ObjectRepositoryImpl constructor. If none was
	 * built yet this is null, and the constructor then throws NullPointerException.
	 */
	private ObjectRepository m_objectRepository = ObjectRepositoryImpl.getObjectRepository();
	private Object m_rootObject = null;
	/**
	 * Maps handle.toInteger() to objects already rebuilt. It is never cleared, so it spans every
	 * deserialize call on this instance.
	 */
	private Hashtable m_objectCache = new Hashtable();

	/**
	 * Reuses a buffer manager already registered in the repository, or else creates one.
	 * newInstance registers the new one, so later instances share it.
	 */
	public ObjectSerialization() {
		m_bufferManager = (MemoryPageBufferManager)//gibt MemoryPageBufferManager zurück
				m_objectRepository.getAnInstance(
						"brio.server.MemoryPageBufferManager",
						null);
		if (m_bufferManager == null) {
			m_bufferManager = (MemoryPageBufferManager)//die Klasse über ObjectRepository holen
					m_objectRepository//objekt wird erzeugt 
							.newInstance(
									"brio.server.MemoryPageBufferManager",
									null);
		}
	}

	/**
	 * Each pass reads one block and deserializes it. The loop ends when the handle equals (1,0) or
	 * is null, and returns the object from that last block, so a null handle yields null. A
	 * SessionAlreadyOpenException is rethrown as a plain IOException without its cause.
	 */
	public Object deserialize() throws Exception {
		m_allocationSession = m_bufferManager.newSession();
		PersistentHandle h = null;
		try {
			m_allocationSession.open(m_inputStream);
			PersistentHandle rootHandle = new PersistentHandle(1, 0);
			Object o = null;
			do {
				h = m_allocationSession.readBytesFromInputStream();
				o = doDeserialize(h);
			} while (h != null && !h.isEqual(rootHandle));
			m_allocationSession.close();
			return o;

		} catch (SessionAlreadyOpenException e) {
			throw new IOException();
		}
	}

	//aus daten im speicher werden objekte erzeugt 
	private Object doDeserialize(PersistentHandle handle) throws Exception {

		Object object = null;
		// A null reference, or a handle at page 0 offset 0, stands for a missing object.
		if (handle == null || handle.isNull()) {
			return null;
		}
		BasicTypeSerialization base = new BasicTypeSerialization(m_allocationSession);//basis typSerialisierung 
		//man wird auf die Handle gesetzt
		base.setReadingSource(handle);
		// The class name was stored with '/' separators and is turned back into dots before
		// loading.
		String packageAndClassName = base.readString();
		//nur eine MemberAccessor-Klasse wird initialisiert und erzeugt
		object =
				Class
						.forName(packageAndClassName.replace('/', '.'), false, getClass().getClassLoader())
						.asSubclass(MemberAccessor.class)
						.newInstance();
		ObjectDescription objDesc = ((MemberAccessor) object).describeObject();//gibt eine ObjectDescription zurück 
		// top collects values in describeObject order and becomes the input to setMembers. A field
		// type with no case below adds nothing.
		ObjectDescription top = new ObjectDescription();
		int totalFields = objDesc.totalFields();
		for (int x = 0; x < totalFields; x++) {
			try {
				switch (objDesc.getFieldType(x)) {
					case ObjectDescription.STRINGARRAY_TYPE :
						top.setField(base.readStringArray());
						break;
					case ObjectDescription.OBJECTARRAY_TYPE :
						top.setField(readAnArrayOfObjects(base.readObjectArray()));
						break;
					case ObjectDescription.STRING_TYPE :
						top.setField(base.readString());
						break;
					case ObjectDescription.INTEGER_TYPE :
						top.setField(base.readInt());
						break;
					case ObjectDescription.OBJECT_TYPE :
						// A nested object found in the cache is reused; otherwise it is decoded
						// recursively. Either way it is added as OBJECT_TYPE, because member is
						// declared Object.
						PersistentHandle h = base.readObject();
						Object member = findObjectFromCache(h);
						if (member == null) {
							member = doDeserialize(h);
						}
						top.setField(member);
						break;
					case ObjectDescription.BYTEBLOB_TYPE :
						top.setField(base.readByteBlob());
						break;
				}
			} catch (EOFException e) {
				// With version checking on, a field that hits the end of data or a type mismatch
				// is skipped and the loop continues with the next field; otherwise the exception
				// propagates.
				if (!SystemEnvironment.isVersionCheckOn()) {
					throw e;
				}
			} catch (UnmatchedDataTypeException ee) {
				if (!SystemEnvironment.isVersionCheckOn()) {
					throw ee;
				}
			}
		}
		((MemberAccessor) object).setMembers(top);
		// Caching by handle lets readAnArrayOfObjects and later OBJECT_TYPE fields reuse this
		// instance instead of decoding the block again.
		putObjectToCache(handle, object);
		return object;
	}

	private PersistentHandle doSerialize(Object object)
			throws IOException,
			OutOfBufferSpaceException,
			InvalidAccessModeException,
			UnsupportedDataTypeException {
		if (object == null) {
			return PersistentHandle.getNullHandle();
		}

		BasicTypeSerialization base = new BasicTypeSerialization(m_allocationSession);
		// Dots become '/' here, matching the reverse replace in doDeserialize.
		String packageAndClassName = object.getClass().getName().replace('.', '/');
		ObjectDescription objDesc = ((MemberAccessor) object).getMembers();
		base.allocateMemory(packageAndClassName, objDesc);
		base.write(packageAndClassName);
		int totalFields = objDesc.totalFields();
		for (int x = 0; x < totalFields; x++) {
			// Switches on the tags set by getMembers, which must match describeObject for the
			// reader to stay aligned. The cast in the OBJECT_TYPE case throws ClassCastException
			// for a member that is not a MemberAccessor.
			switch (objDesc.getFieldType(x)) {
				case ObjectDescription.STRINGARRAY_TYPE :
					base.write(objDesc.getStringArray(x));
					break;
				case ObjectDescription.OBJECTARRAY_TYPE :
					base.write(writeAnArrayOfObjects(objDesc.getObjectArray(x)));
					break;
				case ObjectDescription.STRING_TYPE :
					base.write(objDesc.getString(x));
					break;
				case ObjectDescription.INTEGER_TYPE :
					base.write(objDesc.getInt(x));
					break;
				case ObjectDescription.OBJECT_TYPE :
					base.write(doSerialize((MemberAccessor) objDesc.getObject(x)));
					break;
				case ObjectDescription.BYTEBLOB_TYPE :
					base.write(objDesc.getByteBlob(x));
					break;
			}
		}
		PersistentHandle top = base.getHandle();
		// Only the root's handle is recorded as bootstrap. Nested objects have already flushed by
		// now, since their doSerialize calls complete inside the loop above.
		if (m_rootObject == object) {
			m_allocationSession.setBootstrapHandle(top);
		}
		base.flush();
		return top;
	}

	private Object findObjectFromCache(PersistentHandle h) {
		// The key packs page and offset into one int, e.g. page 1 offset 0 gives 65536.
		return m_objectCache.get(new Integer(h.toInteger()));
	}

	/**
	 * Builds the repository first so the constructor can find it, and loads the translation
	 * bundle. It then deserializes a Message from a fixed file and prints either the message or
	 * the exception.
	 */
	public static void main(String s[]) {

		try {
			new ObjectRepositoryImpl();
			SystemEnvironment.setTranslationBundle(new Translation("messages" + File.separator + "odsi18n", new Locale("en", "")));
			FileInputStream fInputStream;
			fInputStream = new FileInputStream("d:\\temp\\bq9");
			ObjectSerialization objectSerialization = new ObjectSerialization();
			objectSerialization.setInputStream(fInputStream);//ließt daten ein , die in fInputStream zu finden sind 
			Message message = ((Message) objectSerialization.deserialize());//die message wird ausgelesen
			System.out.println(message);
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	private void putObjectToCache(PersistentHandle h, Object object) {
		m_objectCache.put(new Integer(h.toInteger()), object);
	}
	private Object[] readAnArrayOfObjects(PersistentHandle[] p) throws Exception {
		// Null and empty handle arrays both become null, so an empty Object[] reads back as null.
		if (p == null || p.length == 0) {
			return null;
		}
		Object[] objectArray = new Object[p.length];
		for (int x = 0; x < p.length; x++) {
			Object object = findObjectFromCache(p[x]);
			if (object == null) {
				object = doDeserialize(p[x]);
			}
			objectArray[x] = object;
		}
		return objectArray;
	}
	
	/**
	 * m_rootObject must be set before doSerialize so the root's handle is recognised as bootstrap.
	 * InvalidAccessModeException and SessionAlreadyOpenException are rethrown as IOException.
	 */
	public void serialize(Object rootObject)
			throws IOException,
			OutOfBufferSpaceException,
			UnsupportedDataTypeException {
		m_allocationSession = m_bufferManager.newSession();
		try {
			m_allocationSession.open(m_outputStream);
			m_rootObject = rootObject;
			doSerialize(rootObject);
			m_allocationSession.close();
		} catch (SessionAlreadyOpenException e) {
			throw new IOException();
		} catch (InvalidAccessModeException ee) {
			throw new IOException();
		}
	}
	public void setInputStream(InputStream inputStream) {
		m_inputStream = inputStream;
	}
	public void setOutputStream(OutputStream outputStream) {
		m_outputStream = outputStream;
	}
	private PersistentHandle[] writeAnArrayOfObjects(Object[] objectArray)
			throws IOException,
			OutOfBufferSpaceException,
			InvalidAccessModeException,
			UnsupportedDataTypeException {
		// Empty arrays are written as null, e.g. new Object[0] yields no handles. A null element
		// gets the null handle (0,0) from doSerialize.
		if (objectArray == null || objectArray.length == 0) {
			return null;
		}

		PersistentHandle[] ph = new PersistentHandle[objectArray.length];
		for (int x = 0; x < objectArray.length; x++) {
			ph[x] = doSerialize(objectArray[x]);
		}
		return ph;
	}
	

}
