package brio.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * The BasicTypeSerialization class is provided for serializing basic data types of the Brio Java API. The following
 * data types are supported.
 * </p>
 * <ul>
 * <li>int</li>
 * <li>String</li>
 * <li>Object</li>
 * <li>String[]</li>
 * <li>Object[]</li>
 * <li>ByteBlob</li>
 * </ul>
 * </p>
 * Data serialized with this class must be deserialized only with this class.
 * </p>
 * Important Note: The serialization APIs are not designed for handling an OutOfBufferSpaceException situation. In
 * other words, they should never be asked to serialize more data than they can handle. If this exception is thrown,
 * the only action you can take is to trash the handle returned by the getHandle() method.
 * </p>
 * Type descriptors: 1 = int, 5 = String, 6 = ByteBlob, 7 = Object, 8 = String[], 9 = Object[].
 */

class BasicTypeSerialization {

    /**
     * The size of an <code>int</code> in bytes.
     */
    private static final int FOUR_BYTES = 4;

    /**
     * The size of the length field of a string type.
     */
    private static final int STR_LENGTH = 2;

    /**
     * The size of the type descriptor.
     */
    private static final int TYPE_DESCRIPTOR_SIZE = 1;

    /**
     * The size of the null character.
     */
    private static final int NULL_CHARACTER_SIZE = 1;

    /**
     * Size of the persistent handle.
     */
    private static final int PERSISTENT_HANDLE_SIZE = 4;

    /**
     * Reference to the <code>MemoryAllocatorSession</code>.
     */
    private MemoryAllocationSession m_memoryAllocatorSession = null;

    /**
     * Reference to the <code>PersistentHandle</code>.
     */
    private PersistentHandle m_handle = null;

    /**
     * Reference to the serialization <code>DataOutputStream</code>.
     */
    private DataOutputStream m_dataOutputStream = null;

    /**
     * Reference to the serialization <code>DataInputStream</code>.
     */
    private DataInputStream m_dataInputStream = null;

    /**
     * Stores the address references for the various <code>ByteBlobImpl</code> objects allocated by this class.
     */
    private Vector m_byteBlobList = new Vector();

    /**
     * Constructor of the BasicTypeSerialization class.
     *
     * @param memoryAllocatorSession
     *            Reference to the session that the <code>BasicTypeSerialization</code> uses to allocate memory.
     */
    public BasicTypeSerialization(MemoryAllocationSession memoryAllocatorSession) {

        m_memoryAllocatorSession = memoryAllocatorSession;
    }

    /**
     * This method pre allocates the memory needed for serializing the basic data types that will be written into the
     * serialized stream. When this method is invoked all the data types will be serialized into one continuous memory
     * space.
     *
     * @param className
     *            Name of the class.
     * @param object
     *            Reference to the object
     * @throws IOException
     *             An input/Output exception occurred.
     * @throws OutOfBufferSpaceException
     *             Unable to extend the buffer.
     * @throws UnsupportedDataTypeException
     *             Encountered an unsupported data type.
     */
    public void allocateMemory(String className, ObjectDescription object) throws IOException, OutOfBufferSpaceException,
            UnsupportedDataTypeException {

        try {
            // The buffer is sized once, before anything is written, and every later write call
            // must fit inside it. For example, a class name of "Foo" in a single-byte encoding
            // plus one int field needs (1 + 2 + 3 + 1) + (1 + 4) = 12 bytes.
            int objectSize = getObjectSize(className, object);

            m_handle = m_memoryAllocatorSession.allocateMemory(objectSize);
            m_dataOutputStream = new DataOutputStream(m_memoryAllocatorSession.convertHandleToOutputStream(m_handle));
        } catch (InvalidAccessModeException e) {
            // The cause is dropped, so callers only ever see a bare IOException.
            throw new IOException();
        }
    }

    /**
     * This method flushes all the basic data types onto the shared memory system.
     *
     * @exception IOException
     *                An input/output exception occurred.
     */
    public void flush() throws IOException {

        try {
            // The main buffer is flushed first. The data pages of each ByteBlob are allocated and
            // written only afterwards, in the order the blobs were serialized.
            m_memoryAllocatorSession.flush(m_handle);

            // All the ByteBlob calls must be allocated last.

            if (!m_byteBlobList.isEmpty()) {
                int maxBlobs = m_byteBlobList.size();

                for (int blobIndex = 0; blobIndex < maxBlobs; blobIndex++) {
                    ((ByteBlobImpl) m_byteBlobList.elementAt(blobIndex)).write();
                }
            }

        } catch (OutOfBufferSpaceException e) {
            // Both session failures are reported as a bare IOException.
            throw new IOException();
        } catch (InvalidAccessModeException e) {
            throw new IOException();
        }
    }

    /**
     * Returns the size of a <code>ByteBlob</code> data type.
     *
     * @param blob
     *            Reference to the <code>ByteBlob</code> object.
     * @return Size of the <code>ByteBlob</code>.
     */
    private int getByteBlobTypeSize(ByteBlob blob) {

        // The size of the byte blob does not include the actual size of the blob
        // in raw bytes. It is only the type descriptor and the handle that contain
        // information about that byte blob.

        return (TYPE_DESCRIPTOR_SIZE + PERSISTENT_HANDLE_SIZE);
    }

    /**
     * Returns the persistent handle of the object
     *
     * @return Persistent handle of the object.
     */
    public PersistentHandle getHandle() {

        return m_handle;
    }

    /**
     * Returns the size of an <code>int</code> data type as it is serialized.
     *
     * @return The size of an <code>int</code> data type in bytes.
     */
    private int getIntegerTypeSize() {

        // The size is 1 descriptor byte plus 4 value bytes, matching what write(int) emits.
        return (TYPE_DESCRIPTOR_SIZE + FOUR_BYTES);
    }

    /**
     * Returns the size of an <code>Object[]</code> data type as it is serialized.
     *
     * @param array
     *            Reference to the <code>Object[]</code>.
     */
    private int getObjectArrayTypeSize(Object[] array) {

        // Add the type descriptor & the size of 'array.length'
        int objectsArraySize = TYPE_DESCRIPTOR_SIZE + FOUR_BYTES;

        // A null array still costs 5 bytes, because the writer stores the descriptor and a length
        // of 0.
        if (array != null) {

            // Obtain the size of each Object and add to the object array size
            // The individual bytes are not specified in the size
            // just the handle.

            for (int index = 0; index < array.length; index++) {
                // Each element costs 5 bytes, so an array of 3 handles takes 5 + 15 = 20 bytes.
                objectsArraySize += getObjectTypeSize(array[index]);
            }

            return objectsArraySize;

        } else {
            return objectsArraySize;
        }
    }

    /**
     * Returns the size of the serialized java object.
     *
     * @param object
     *            Reference to the <code>ObjectDescription</code>
     * @param className
     *            Name of the class.
     * @return Size of the serialized java object
     * @exception IOException
     *                An input or output error occurred.
     * @exception UnsupportedDataTypeException
     *                An unsupported data type was encountered.
     */
    private int getObjectSize(String className, ObjectDescription object) throws UnsupportedDataTypeException, IOException {

        // start with the size of the class name

        int totalFields = object.totalFields();
        // The class name is sized like any String field, including its descriptor, length prefix
        // and terminator.
        int objectSize = getStringTypeSize(className);

        for (int field = 0; field < totalFields; field++) {

            // These descriptor values must match the bytes written by the write methods.
            switch (object.getFieldType(field)) {
            case ObjectDescription.BYTEBLOB_TYPE:
                objectSize += getByteBlobTypeSize(object.getByteBlob(field));
                break;

            case ObjectDescription.INTEGER_TYPE:
                objectSize += getIntegerTypeSize();
                break;

            case ObjectDescription.OBJECT_TYPE:
                objectSize += getObjectTypeSize(object.getObject(field));
                break;

            case ObjectDescription.OBJECTARRAY_TYPE:
                objectSize += getObjectArrayTypeSize(object.getObjectArray(field));
                break;

            case ObjectDescription.STRING_TYPE:
                // getString returns a String. So we need to convert it
                // to byte array in the getStringTypeSize.

                objectSize += getStringTypeSize(object.getString(field));
                break;

            case ObjectDescription.STRINGARRAY_TYPE:
                objectSize += getStringArrayTypeSize(object.getStringArray(field));
                break;

            default:
                // An unknown field type aborts the sizing before any memory is allocated.
                throw new UnsupportedDataTypeException();
            }
        }
        return objectSize;
    }

    /**
     * Returns the size of an <code>Object</code> data type when serialized.
     *
     * @param object
     *            Object for which the size must be obtained.
     * @return The size of the serialized object.
     */
    private int getObjectTypeSize(Object object) {

        // Every object costs a descriptor byte plus a 4-byte handle, whatever the object is.
        return (TYPE_DESCRIPTOR_SIZE + FOUR_BYTES);
    }

    /**
     * Returns the size of a String[] data type when serialized.
     *
     * @param strings
     *            String[] object for which the size needs to be obtained.
     * @return Size of the String[] object when serialized.
     * @exception IOException
     *                An input or output error occurred.
     */
    private int getStringArrayTypeSize(String[] strings) throws IOException {

        // Add the Type Descriptor and the size of 'array.length'

        int stringsArraySize = TYPE_DESCRIPTOR_SIZE + getIntegerTypeSize();

        // A null array is still sized with its header, because the writer stores the descriptor
        // and a length of 0.
        if (strings != null) {

            // Obtain the size of each String and add to the string array size

            for (int index = 0; index < strings.length; index++) {
                stringsArraySize += getStringTypeSize(strings[index]);
            }
            return stringsArraySize;
        } else {
            return stringsArraySize;
        }
    }

    /**
     * Returns the size of a String data type when serialized.
     *
     * @param string
     *            String object for which the size needs to be obtained.
     * @return Size of the String object when serialized.
     */
    private int getStringTypeSize(String string) throws IOException {

        // First add the type descriptor (1 byte)
        // & the size of "length" (2 bytes)
        int stringSize = TYPE_DESCRIPTOR_SIZE + STR_LENGTH;

        if (string != null) {
            // convert the data to raw bytes with the platform default charset, as write(String) does

            byte payload[] = string.getBytes();
            // The byte count depends on the encoding, so characters that need several bytes add
            // more than 1 each.
            stringSize += payload.length;
        }
        // The layout is 1 descriptor byte, a 2-byte length, the encoded bytes and a 1-byte
        // terminator. For example, "abc" in a single-byte encoding takes 1 + 2 + 3 + 1 = 7 bytes,
        // and null takes 4.
        return (stringSize + NULL_CHARACTER_SIZE);
    }

    /**
     * Reads a serialized <code>ByteBlob</code> type into memory.
     *
     * @return Reference to the <code>ByteBlob</code>.
     * @exception IOException
     *                An input or output error occurred.
     * @exception UnmatchedDataTypeException
     *                The data types do not match.
     */
    public ByteBlob readByteBlob() throws IOException, UnmatchedDataTypeException {

        // readType consumes the descriptor byte and throws on a mismatch. Calls must therefore
        // come in the same order as the writes.
        readType(ObjectDescription.BYTEBLOB_TYPE);
        // The blob field holds only the 4-byte header handle. The blob data lives in separate
        // pages.
        PersistentHandle bytesHandle = PersistentHandle.fromInteger(m_dataInputStream.readInt());

        // check for a null byte blob
        if (bytesHandle.isNull()) {
            // The null handle is what the writing constructor stores for a null blob.
            return null;
        } else {
            return new ByteBlobImpl(bytesHandle);
        }
    }

    /**
     * Reads a serialized <code>int</code> type into memory.
     *
     * @return Value of the <code>int</code> that is read.
     * @exception IOException
     *                An input or output error occurred.
     * @exception UnmatchedDataTypeException
     *                The expected data type did not match the actual data type.
     */
    public int readInt() throws IOException, UnmatchedDataTypeException {

        // Check the type descriptor.

        readType(ObjectDescription.INTEGER_TYPE);

        return m_dataInputStream.readInt();
    }

    /**
     * Reads a serialized <code>Object</code> into memory.
     *
     * @return The persistent handle of the object.
     * @exception IOException
     *                An input or output error occurred.
     * @exception UnmatchedDataTypeException
     *                The expected data type did not match the actual data type.
     */
    public PersistentHandle readObject() throws IOException, UnmatchedDataTypeException {

        readType(ObjectDescription.OBJECT_TYPE);

        return PersistentHandle.fromInteger(m_dataInputStream.readInt());
    }

    /**
     * Reads a serialized <code>Object[]</code> type into memory.
     *
     * @return The persistent handles of the objects, or null for an empty array.
     * @exception IOException
     *                An input or output error occurred.
     * @exception UnmatchedDataTypeException
     *                The expected data type did not match the actual data type.
     */
    public PersistentHandle[] readObjectArray() throws IOException, UnmatchedDataTypeException {

        readType(ObjectDescription.OBJECTARRAY_TYPE);

        int arrayLength = m_dataInputStream.readInt();

        // A zero length returns null, so both an empty array and a null array read back as null.
        if (arrayLength != 0) {

            PersistentHandle[] objectArray = new PersistentHandle[arrayLength];

            for (int index = 0; index < arrayLength; index++) {
                // Each element is stored with its own descriptor, so readObject() checks the type
                // of every element.
                objectArray[index] = readObject();
            }

            return objectArray;

        } else {
            return null;
        }
    }

    /**
     * Reads a serialized <code>String</code> type into memory.
     *
     * @return Value of the <code>String</code> that was read.
     * @exception IOException
     *                An input or output error occurred.
     * @exception UnmatchedDataTypeException
     *                The expected data type did not match the actual data type.
     */
    public String readString() throws IOException, UnmatchedDataTypeException {

        readType(ObjectDescription.STRING_TYPE);

        int length = m_dataInputStream.readUnsignedShort();

        if (length < 0) {

            Log.logDebugMessage("readString length < 0 :  " + length);
        }

        byte[] payload = new byte[length];

        m_dataInputStream.read(payload, 0, length);

        // remove the trailing 0 of the NULL string.
        m_dataInputStream.readByte();

        String encoding = SystemEnvironment.getTranslationBundle().getEncoding();
        // The bytes are decoded with the platform default charset.
        String data = new String(payload, 0, length);

        // An empty string reads back as null, because write(String) stores null with a length of
        // 0. As a result, "" and null cannot be told apart after a round trip.
        if ((data != null) && (data.equals(""))) {
            return null;
        } else {
            return data;
        }
    }

    /**
     * Reads a serialized String[] type into memory.
     *
     * @return Reference to the String[] array that was read.
     * @exception IOException
     *                An input or output error occurred.
     * @exception UnmatchedDataTypeException
     *                The expected data type did not match the actual data type.
     */
    public String[] readStringArray() throws IOException, UnmatchedDataTypeException {

        readType(ObjectDescription.STRINGARRAY_TYPE);

        int arrayLength = m_dataInputStream.readInt();

        // A zero length returns null, so both an empty array and a null array read back as null.
        if (arrayLength != 0) {

            String[] stringArray = new String[arrayLength];

            for (int index = 0; index < arrayLength; index++) {
                // Each element is stored with its own descriptor, so readString() checks the type
                // of every element.
                stringArray[index] = readString();
            }

            return stringArray;

        } else {
            return null;
        }
    }

    /**
     * Reads the type from the serialized buffer and makes sure it matches the expected type.
     *
     * @param expectedType
     *            Expected type descriptor.
     * @return Actual type descriptor value.
     * @exception IOException
     *                An input or output error occurred.
     * @exception UnmatchedDataTypeException
     *                The expected data type did not match the actual data type.
     */
    private int readType(int expectedType) throws IOException, UnmatchedDataTypeException {

        // readByte is signed, which is harmless here because the descriptors 1 to 9 are all
        // positive.
        int typeReadIn = m_dataInputStream.readByte();

        if (typeReadIn != expectedType) {
            throw new UnmatchedDataTypeException();
        }

        return typeReadIn;
    }

    /**
     * Sets the persistent handle and the serialization data input stream used in the reading of the serialized stream.
     * Special Note: This method must only be used with the unmarshalling process. If the object in which this method
     * has been invoked was not used for serializing the data structure, the behavior will not be predictable.
     *
     * @param handle
     *            Persistent handle of the object that is read.
     * @exception IOException
     *                An input or output error occurred.
     * @exception OutOfBufferSpaceException
     *                There was not enough buffer space.
     */
    public void setReadingSource(PersistentHandle handle) throws IOException, OutOfBufferSpaceException {

        try {

            m_handle = handle;
            // Only the input stream is replaced. Any output stream set up by allocateMemory is
            // left untouched.
            m_dataInputStream = new DataInputStream(m_memoryAllocatorSession.convertHandleToInputStream(m_handle));
        } catch (InvalidAccessModeException e) {
            throw new IOException();
        }
    }

    /**
     * Serializes an <code>int</code>.
     *
     * @param value
     *            Value of the <code>int</code> that needs to be serialized.
     * @exception IOException
     *                An input or output error occurred.
     */
    public void write(int value) throws IOException {

        // DataOutputStream writes the int big-endian after the descriptor byte, 5 bytes in all.
        m_dataOutputStream.writeByte(ObjectDescription.INTEGER_TYPE);
        m_dataOutputStream.writeInt(value);
    }

    /**
     * Serializes a <code>ByteBlob</code>.
     *
     * @param blob
     *            Reference to the <code>ByteBlob</code>.
     * @exception IOException
     *                An input or output error occurred.
     */
    public void write(ByteBlob blob) throws IOException {

        try {

            // Building the ByteBlobImpl allocates its 8-byte header handle right away. Only that
            // handle goes into the main buffer, and the blob data is copied later by flush().
            ByteBlobImpl byteBlob = new ByteBlobImpl(blob);

            // Every blob must be recorded here, or flush() never writes its header and data pages.
            m_byteBlobList.addElement(byteBlob);
            m_dataOutputStream.writeByte(ObjectDescription.BYTEBLOB_TYPE);
            m_dataOutputStream.writeInt(byteBlob.getHandle().toInteger());
        } catch (OutOfBufferSpaceException e) {
            throw new IOException();
        } catch (InvalidAccessModeException e) {
            throw new IOException();
        }
    }

    /**
     * Serializes an <code>Object</code>.
     *
     * @param object
     *            Persistent handle of the object.
     * @exception IOException
     *                An input or output error occurred.
     */
    public void write(PersistentHandle object) throws IOException {

        m_dataOutputStream.writeByte(ObjectDescription.OBJECT_TYPE);

        if (object != null) {
            m_dataOutputStream.writeInt(object.toInteger());
        } else {
            // A null handle is stored as 0. The slot is still 4 bytes, which keeps the size at the
            // 5 bytes given by getObjectTypeSize.
            m_dataOutputStream.writeInt(0);
        }
    }

    /**
     * Serializes a <code>String</code>.
     *
     * @param data
     *            String to be serialized.
     * @exception IOException
     *                An input or output error occurred.
     */
    public void write(String data) throws IOException {

        m_dataOutputStream.writeByte(ObjectDescription.STRING_TYPE);

        if (data != null) {

            String encoding = SystemEnvironment.getTranslationBundle().getEncoding();
            OutputStreamWriter osWriter = new OutputStreamWriter(m_dataOutputStream);
            // The length prefix counts the bytes of the platform default encoding, as
            // getStringTypeSize does.
            int byteLength = data.getBytes().length;
            int stringLength = data.length();

            // writeShort keeps only the low 16 bits, so the length prefix can only represent 0 to
            // 65535 bytes.
            m_dataOutputStream.writeShort(byteLength);

            // The characters are encoded by the OutputStreamWriter with the platform default
            // charset.
            osWriter.write(data, 0, stringLength);
            // flushed, not closed: closing would close the shared output stream
            osWriter.flush();

        } else {
            // A null string is stored as a length of 0 with no payload.
            m_dataOutputStream.writeShort(0);
        }
        // This terminator byte is the one counted by NULL_CHARACTER_SIZE and skipped by
        // readString().
        m_dataOutputStream.writeByte(0);
    }

    /**
     * Serialize a <code>Object[]</code> array.
     *
     * @param array
     *            Reference to the <code>Object[]</code>.
     * @exception IOException
     *                An input or output error occurred.
     */
    public void write(PersistentHandle[] array) throws IOException {

        m_dataOutputStream.writeByte(ObjectDescription.OBJECTARRAY_TYPE);

        // A null array is written as a length of 0, with no elements following.
        int objectArrayLength = (array != null ? array.length : 0);

        m_dataOutputStream.writeInt(objectArrayLength);

        for (int index = 0; index < objectArrayLength; index++) {
            // Each element carries its own type descriptor 7 and takes 5 bytes.
            write(array[index]);
        }
    }

    /**
     * Serialize a <code>String[]</code> array.
     *
     * @param array
     *            Reference to the <code>String[]</code>.
     * @exception IOException
     *                An input or output error occurred.
     */
    public void write(String[] array) throws IOException {

        m_dataOutputStream.writeByte(ObjectDescription.STRINGARRAY_TYPE);

        // A null array is written as a length of 0, with no elements following.
        int objectArrayLength = (array != null ? array.length : 0);

        m_dataOutputStream.writeInt(objectArrayLength);

        for (int index = 0; index < objectArrayLength; index++) {
            // Each element carries its own type descriptor 5, length prefix and trailing 0.
            write(array[index]);
        }

    }

    /**
     * An instance is either a writer, built from a source blob and allocating its header, or a
     * reader, built from a stored header handle.
     */
    class ByteBlobImpl implements ByteBlob {

        /**
         * Stores the total size of byte blob that is serialized.
         */
        private int m_size = 0;

        /**
         * Stores the total number of segments needed to represent the persistent handle.
         */
        private int m_totalSegments = 0;

        /**
         * Reference to the handle.
         */
        private PersistentHandle m_handle = null;

        /**
         * Stores a pointer to the memory location where the original byte blob data is stored.
         */
        private ByteBlob m_srcByteBlob = null;

        /**
         * Stores the readers of the additional segments that store the ByteBlob data.
         */
        private Vector m_segmentHandles = new Vector();

        /**
         * A flag that tells us if the reader of the blob has read the blob's header information from the first buffer.
         */
        private boolean m_hasReadHeader = false;

        /**
         * Total number of memory pages needed to serialize the data.
         */
        private int m_totalMemoryPages = 0;

        /**
         * Constructor used for supporting the writing of a ByteBlob.
         *
         * @param blob
         *            Reference to the ByteBlob.
         * @exception IOException
         *                An input or output error occurred.
         * @exception OutOfBufferSpaceException
         *                There was not enough buffer space.
         */
        public ByteBlobImpl(ByteBlob blob) throws IOException, OutOfBufferSpaceException, InvalidAccessModeException {

            m_srcByteBlob = blob;

            if (m_srcByteBlob != null) {

                m_size = m_srcByteBlob.getSize();

                // Need to compute the total number of segments that will be needed
                // to allocate this ByteBlob.

                int maxSizePerSegment = MemoryPageBufferManager.getMaximumBufferSize();

                // This is a ceiling division. With a maximum of 4096, a 10000-byte blob needs 2 +
                // 1 = 3 pages, an 8192-byte blob needs exactly 2, and an empty blob needs 0.
                m_totalMemoryPages = (m_size / maxSizePerSegment) + ((m_size % maxSizePerSegment) > 0 ? 1 : 0);

                // The 8 bytes hold two ints, the blob size and the page count, written by write()
                // and read back by readHeader().
                m_handle = m_memoryAllocatorSession.allocateMemory(8);
            } else {
                // A null source blob gets the null handle, which readByteBlob() turns back into
                // null.
                m_handle = PersistentHandle.getNullHandle();
            }
        }

        /**
         * This constructor supports the reading aspect of a ByteBlob.
         *
         * @param handle
         *            Persistent handle of the byte blob.
         */
        public ByteBlobImpl(PersistentHandle handle) {

            // The size is unknown until readHeader() runs.
            m_handle = handle;

        }

        /**
         * Computes the number of bytes required for serializing the byte blob header.
         *
         * @param totalSegments
         *            Total number of segments needed to represent the blob.
         * @return Size of the header in bytes.
         */
        private int byteBlobHeaderSize(int totalSegments) {

            return (totalSegments * PERSISTENT_HANDLE_SIZE) + PERSISTENT_HANDLE_SIZE + PERSISTENT_HANDLE_SIZE;
        }

        /**
         * Returns the handle of the ByteBlob.
         *
         * @return Handle of ByteBlob.
         */
        public PersistentHandle getHandle() {
            return m_handle;
        }

        /**
         * Returns the size of the serialized bytes comprising the ByteBlob. This value does not include the size added
         * to the persistent handle related information required to provide the ability to use multiple buffers to store
         * large chunks of data.
         *
         * @return Number of bytes serialized in the ByteBlob.
         */
        public int getSize() {

            // The header is read lazily. If reading it fails, the exception is dropped and the
            // size stays 0 on the reading side.
            if (m_hasReadHeader == false) {

                try {
                    readHeader();

                } catch (Exception exception) {

                }
            }
            return m_size;
        }

        /**
         * Reads bytes from the serialized ByteBlob until all bytes requested have been read.
         *
         * @param byteArray
         *            Array where the bytes requested are stored.
         * @param size
         *            Total number of bytes for a byte array.
         */
        public void readBytes(byte[] byteArray, int size) {

            // Exceptions are not passed to the caller, so after a failure byteArray may be only
            // partly filled.
            try {
                if (m_hasReadHeader == false) {
                    readHeader();
                }

                int offset = 0;

                do {

                    // A segment reader is kept until it is drained, so the next call continues
                    // mid-segment instead of fetching a new one. Segments are taken from the
                    // session one at a time, in order.
                    if (m_segmentHandles.isEmpty()) {
                        PersistentHandle segment = m_memoryAllocatorSession.readBytesFromInputStream();
                        ByteBlobReader segmentReader = new ByteBlobReader(segment);

                        m_segmentHandles.addElement(segmentReader);
                    }

                    ByteBlobReader segmentReader = (ByteBlobReader) m_segmentHandles.firstElement();

                    // A segment may supply fewer bytes than requested. The loop keeps reading from
                    // the following segments until size reaches 0.
                    int bytesRead = segmentReader.read(byteArray, offset, size);

                    size -= bytesRead;
                    offset += bytesRead;

                    // An exhausted segment is released and removed, so the next pass fetches the
                    // next segment.
                    if (segmentReader.available() == 0) {
                        segmentReader.release();
                        m_segmentHandles.removeElementAt(0);
                    }

                } while (size > 0);

            } catch (Exception exception) {
                // Error has occurred 
            }

        }

        /**
         * This method support the reading of a serialized ByteBlob. The information from the first buffer is read at
         * this point.
         *
         * @exception IOException
         *                Error with input or output operation
         * @exception OutOfBufferSpaceException
         *                Error resulting from a lack of sufficient buffer space.
         */
        public void readHeader() throws IOException, OutOfBufferSpaceException {

            try {

                InputStream inputStream = m_memoryAllocatorSession.convertHandleToInputStream(m_handle);
                DataInputStream headerInputStream = new DataInputStream(inputStream);

                // The header layout is the blob size followed by the page count. Only the size is
                // kept, because readBytes drains segments until the requested byte count is met.
                m_size = headerInputStream.readInt();

                /*
                 * Read the value that indicates the amount of memory pages needed to store the Byte Blob.
                 */

                headerInputStream.readInt();
                m_hasReadHeader = true;

                /**
                 * The header in the structure is as follows:
                 * <p>
                 * m_size (int) m_totalMemoryPages (int)
                 */

            } catch (InvalidAccessModeException e) {
                throw new IOException();
            }

            /**
             * The remaining buffers store raw byte blob data.
             */
        }

        /**
         * Allocates the necessary memory segments for storing the ByteBlob.
         *
         * @return Persistent handle of the ByteBlob
         * @exception IOException
         *                Error resulting from an input or output exception.
         * @exception OutOfBufferSpaceException
         *                Error resulting from lack of free space in the shared memory buffer.
         */
        public PersistentHandle write() throws IOException, OutOfBufferSpaceException {

            try {
                /*
                 * Write the header (size and number of memory pages) to the handle of this blob, then copy the source
                 * byte blob into one newly allocated memory page after another.
                 */

                if (m_srcByteBlob == null) {
                    // A null blob has no header or pages to write. The null handle stored by the
                    // constructor is returned as is.
                    return m_handle;
                }

                int maxSizePerSegment = MemoryPageBufferManager.getMaximumBufferSize();

                OutputStream handleOutputStream = m_memoryAllocatorSession.convertHandleToOutputStream(m_handle);
                DataOutputStream headerDataOutputStream = new DataOutputStream(handleOutputStream);

                headerDataOutputStream.writeInt(m_size);
                headerDataOutputStream.writeInt(m_totalMemoryPages);

                // The header is flushed before any data page is allocated, so it is complete
                // before the pages follow it.
                m_memoryAllocatorSession.flush(m_handle);

                int remainingBytes = m_size;
                ByteBlobWriter segmentWriter = new ByteBlobWriter();

                for (int loopIndex = 0; loopIndex < m_totalMemoryPages; loopIndex++) {
                    int bytesToAllocate;

                    if ((loopIndex + 1) == m_totalMemoryPages) {
                        // The last page takes whatever is left. For example, 10000 bytes with a
                        // maximum of 4096 are split into pages of 4096, 4096 and 1808. With a size
                        // of 0 the loop does not run.
                        bytesToAllocate = remainingBytes - (maxSizePerSegment * (m_totalMemoryPages - 1));
                    } else {
                        bytesToAllocate = maxSizePerSegment;
                    }
                    segmentWriter.write(m_srcByteBlob, bytesToAllocate);
                }

            } catch (InvalidAccessModeException e) {
                throw new IOException();
            }

            return m_handle;
        }
    }

    /**
     * Wraps a single data page of a blob. It is read sequentially and released once it is drained.
     */
    class ByteBlobReader {

        /**
         * A variable that stores the persistent handle of this segment.
         */
        private PersistentHandle m_handle = null;

        /**
         * The data input stream. It simplifies the IO operation.
         */
        private InputStream m_inputStream = null;

        /**
         * Size of the entire segment.
         */
        private int m_size = 0;

        public ByteBlobReader(PersistentHandle handle) throws IOException, OutOfBufferSpaceException {

            try {

                m_handle = handle;

                m_inputStream = m_memoryAllocatorSession.convertHandleToInputStream(m_handle);
                // The segment size has to be captured before any read, because available() shrinks
                // as bytes are consumed.
                m_size = available();

            } catch (InvalidAccessModeException e) {
                throw new IOException();
            }
        }

        /**
         * Find the number of bytes that are available for reading.
         *
         * @return Number of bytes that are available for reading.
         * @exception IOException
         *                Error resulting from an input or output error condition.
         */
        public int available() throws IOException {

            return m_inputStream.available();
        }

        /**
         * Retrieve the size of the current segment.
         *
         * @return Size of the current segment.
         */
        public int getSize() {

            return m_size;
        }

        /**
         * Read the number of bytes specified from the available bytes.
         *
         * @param source
         *            Array that will be used to store the bytes read from this segment.
         * @param offset
         *            Offset in the source array at which the bytes are stored.
         * @param bytesToRead
         *            Total number of bytes that need to be read from the source.
         * @return Number of bytes read.
         */
        public int read(byte[] source, int offset, int bytesToRead) throws IOException {

            return m_inputStream.read(source, offset, bytesToRead);
        }

        /**
         * Release the data stream and the shared memory buffer.
         */
        public void release() {

            // After release the reader must not be used again.
            m_memoryAllocatorSession.release(m_inputStream);
        }
    }

    /**
     * Copies one data page from a source blob into a newly allocated page.
     */
    class ByteBlobWriter {

        /**
         * Temporary buffer size for caching ByteBlob information.
         */
        private final int TEMP_BUFFER_SIZE = 4096;

        /**
         * Writes a ByteBlob to the shared memory system.
         *
         * @param blob
         *            The actual ByteBlob object that is read to allocate and serialize the data.
         * @param memoryBufferSize
         *            Size of the requested buffer to use when storing the ByteBlob.
         * @return Memory page handle of the ByteBlob.
         */
        public PersistentHandle write(ByteBlob blob, int memoryBufferSize) throws IOException, OutOfBufferSpaceException {

            try {
                // The page is allocated with exactly the byte count that will be copied into it.
                PersistentHandle returnHandle = m_memoryAllocatorSession.allocateMemory(memoryBufferSize);

                OutputStream outputStream = m_memoryAllocatorSession.convertHandleToOutputStream(returnHandle);

                byte[] readBuffer = new byte[TEMP_BUFFER_SIZE];

                int remainingBytes = memoryBufferSize;

                while (remainingBytes > 0) {
                    int bytesToRead;

                    // The copy goes through a 4096-byte buffer. For example, a 10000-byte page is
                    // filled in chunks of 4096, 4096 and 1808.
                    if (remainingBytes > TEMP_BUFFER_SIZE) {
                        bytesToRead = TEMP_BUFFER_SIZE;
                    } else {
                        bytesToRead = remainingBytes;
                    }
                    blob.readBytes(readBuffer, bytesToRead);
                    outputStream.write(readBuffer, 0, bytesToRead);
                    remainingBytes -= bytesToRead;

                }

                // The page is flushed before its stream is released, so the copied bytes reach
                // shared memory.
                m_memoryAllocatorSession.flush(returnHandle);
                m_memoryAllocatorSession.release(outputStream);
                return returnHandle;

            } catch (InvalidAccessModeException e) {
                throw new IOException();
            }
        }
    }
}
