/*
 * Converts a MemberAccessor object to and from a framed byte stream. serialize has the inner
 * BasicTypeSerializer write the class name, with '.' replaced by '/', and each value from
 * getMembers into a buffer, then sends that buffer behind a 9-byte header and a 4-byte size.
 * deserialize reads the frame back, loads the named class, asks a new instance for its field types
 * and passes the decoded values to setMembers. setInputStream or setOutputStream must be called
 * before the matching method.
 */
package brio.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class SimpleObjectSerialization {
    private BasicTypeSerializer m_basicTypeSerializer = null;
    private InputStream m_inputStream = null;
    private OutputStream m_outputStream = null;

    public SimpleObjectSerialization() {
        m_basicTypeSerializer = new BasicTypeSerializer();
    }

    /**
     * Only segmentLength is used from the header; the body it sizes holds a 4-byte size, the
     * tagged class name and the tagged fields.
     */
    public Object deserialize() throws Exception {
        short segmentLength = 0;
        DataInputStream dataInputStream = new DataInputStream(m_inputStream);
        // header: identifier, total length, segment offset, segment length, last-segment flag
        dataInputStream.readShort();
        dataInputStream.readShort();
        dataInputStream.readShort();
        segmentLength = dataInputStream.readShort();
        dataInputStream.readByte();
        byte[] inputBuffer = new byte[segmentLength];
        // A first read of -1 means the stream ended before any body byte, which yields null rather
        // than an exception.
        int bytesRead = m_inputStream.read(inputBuffer);
        if (bytesRead == -1)
            return null;
        // a segment may arrive in several chunks
        dataInputStream.readFully(inputBuffer, bytesRead, inputBuffer.length - bytesRead);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(inputBuffer);
        dataInputStream = new DataInputStream(byteArrayInputStream);
        // object size prefix
        dataInputStream.readInt();
        m_basicTypeSerializer.setInputStream(byteArrayInputStream);
        String objectName = m_basicTypeSerializer.readString();
        if (objectName != null)
            objectName = objectName.replace('/', '.');
        // only a MemberAccessor class is initialised and instantiated
        Object newObject = Class.forName(objectName, false, getClass().getClassLoader()).asSubclass(MemberAccessor.class).newInstance();
        ObjectDescription objDescription = ((MemberAccessor) newObject).describeObject();
        // Values are decoded in the order and with the types that describeObject reports, since
        // the bytes alone do not say which field is which.
        ObjectDescription objReference = m_basicTypeSerializer.readFields(objDescription);
        ((MemberAccessor) newObject).setMembers(objReference);
        return newObject;
    }

    /**
     * Objects that are not MemberAccessor are skipped and nothing is written. Example: a
     * SimpleResult with two ints and the string "ab" gives a name entry of 1+4+24+1=30 bytes, two
     * ints of 5 bytes each and a string entry of 1+4+2+1=8 bytes. That makes objectSize 48 and
     * segmentSize 52, so the header carries 1, 52, 0, 52 and 1, followed by the int 48 and the 48
     * data bytes.
     */
    public void serialize(Object object) throws IOException {
        if (object instanceof MemberAccessor) {
            ObjectDescription objDescription = ((MemberAccessor) object).getMembers();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            m_basicTypeSerializer.setOutputStream(byteArrayOutputStream);
            String objectName = object.getClass().getName().replace('.', '/');
            m_basicTypeSerializer.writeString(objectName);
            m_basicTypeSerializer.writeFields(objDescription);
            int objectSize = byteArrayOutputStream.size();
            int startOffset = 0;
            // segment holds the 4-byte size prefix followed by the object data
            int segmentSize = objectSize + 4;
            DataOutputStream dataOutputStream = new DataOutputStream(m_outputStream);
            dataOutputStream.writeShort(1);
            // Total and segment length are equal because everything goes in one segment at offset
            // 0 with the last-segment flag set; writeShort keeps only the low 16 bits of
            // segmentSize.
            dataOutputStream.writeShort(segmentSize);
            dataOutputStream.writeShort(startOffset);
            dataOutputStream.writeShort(segmentSize);
            dataOutputStream.writeByte(1);
            dataOutputStream.writeInt(segmentSize - 4);
            m_outputStream.write(byteArrayOutputStream.toByteArray(), 0, segmentSize - 4);
        }
    }

    public void setInputStream(InputStream inputStream) {
        m_inputStream = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        m_outputStream = outputStream;
    }

    /**
     * Each value is preceded by a one-byte tag. An int is the tag plus 4 big-endian bytes; a
     * string is the tag, a 4-byte length, the bytes and a zero byte. The read methods skip the tag
     * without checking it, so field types come only from describeObject.
     */
    class BasicTypeSerializer {
        private DataInputStream m_dataInputStream = null;
        private DataOutputStream m_dataOutputStream = null;

        public int getObjectSize(ObjectDescription objDescription) {
            int memberCount = objDescription.totalFields();
            int memberType;
            String stringValue = null;
            int objectSize = 0;
            for (int i = 0; i < memberCount; i++) {
                memberType = objDescription.getFieldType(i);
                switch (memberType) {
                case ObjectDescription.INTEGER_TYPE:
                    objectSize += 1 + 1 + 1;
                    break;
                case ObjectDescription.STRING_TYPE:
                    stringValue = objDescription.getString(i);
                    objectSize += stringValue.length() + 1;
                    break;
                }
            }
            return objectSize;
        }

        /**
         * Returns a new description holding only values, in the order of the given types; a type
         * other than the two handled ones is passed over without reading any bytes.
         */
        public ObjectDescription readFields(ObjectDescription objDescription) throws IOException {
            int memberCount = objDescription.totalFields();
            int memberType;
            int memberValue = 0;
            String stringValue = null;
            ObjectDescription objReference = new ObjectDescription();
            for (int i = 0; i < memberCount; i++) {
                memberType = objDescription.getFieldType(i);
                switch (memberType) {
                case ObjectDescription.INTEGER_TYPE:
                    memberValue = readInt();
                    objReference.setField(memberValue);
                    break;
                case ObjectDescription.STRING_TYPE:
                    stringValue = readString();
                    objReference.setField(stringValue);
                    break;
                }
            }
            return objReference;
        }

        public int readInt() throws IOException {
            m_dataInputStream.readByte();
            return m_dataInputStream.readInt();
        }

        /**
         * A length of 1, written for both null and the empty string, decodes to null, so an empty
         * string comes back as null; bytes are decoded with the platform default charset.
         */
        public String readString() throws IOException {
            m_dataInputStream.readByte();
            int stringLength = m_dataInputStream.readInt();
            byte[] buffer = new byte[stringLength];
            m_dataInputStream.read(buffer);
            // length includes the trailing terminator byte
            return (stringLength > 1 ? new String(buffer, 0, stringLength - 1) : null);
        }

        /**
         * Each call wraps a new stream, which is how deserialize rebinds it to the current segment
         * buffer.
         */
        public void setInputStream(InputStream inputStream) throws IOException {
            m_dataInputStream = new DataInputStream(inputStream);
        }

        public void setOutputStream(OutputStream outputStream) throws IOException {
            m_dataOutputStream = new DataOutputStream(outputStream);
        }

        public void writeFields(ObjectDescription objDescription) throws IOException {
            int memberCount = objDescription.totalFields();
            int memberType;
            int intValue = 0;
            String stringValue = null;
            for (int i = 0; i < memberCount; i++) {
                memberType = objDescription.getFieldType(i);
                switch (memberType) {
                case ObjectDescription.INTEGER_TYPE:
                    intValue = objDescription.getInt(i);
                    writeInt(intValue);
                    break;
                case ObjectDescription.STRING_TYPE:
                    stringValue = objDescription.getString(i);
                    writeString(stringValue);
                    break;
                }
            }
        }

        public void writeInt(int intValue) throws IOException {
            m_dataOutputStream.writeByte(1);
            m_dataOutputStream.writeInt(intValue);
        }

        public void writeString(String stringValue) throws IOException {
            m_dataOutputStream.writeByte(6);
            // The length counts bytes in the platform default charset, not characters, plus one
            // for the terminator; null is sent as length 1 with only the zero byte.
            byte[] stringBytes = (stringValue == null ? null : stringValue.getBytes());
            int stringLength = (stringBytes == null ? 1 : stringBytes.length + 1);
            m_dataOutputStream.writeInt(stringLength);
            if (stringBytes != null)
                m_dataOutputStream.write(stringBytes);
            m_dataOutputStream.writeByte(0);
        }
    }
}
