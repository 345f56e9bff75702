/*
 * Carries one server command as an opcode, an int argument and two string arguments, and exposes
 * them through MemberAccessor so the serializer can write and rebuild it. describeObject lists the
 * field types, getMembers packs the current values and setMembers unpacks decoded ones. All three
 * use the same order: opcode, int argument, first string, second string. Changing one without the
 * others misaligns the stream.
 */
package brio.server;

public final class SimpleMessage implements MemberAccessor {
    public int m_opCode = 0;
    public int m_intArg = 0;
    public String m_strArg = null;
    public String m_str1Arg = null;

    /**
     * Values meant for m_opCode; they travel as a plain int, so sender and receiver must share
     * this numbering.
     */
    public static final int GET_SERVICE_PORT = 0x01;
    public static final int ADMIN_SERVER = 0x02;
    public static final int SHUT_DOWN_SYSTEM = 0x03;
    public static final int REGISTER_PROCESS_FACTORY = 0x04;
    public static final int REGISTER_JAVA_SERVICE = 0x05;
    public static final int NEW_JAVA_SERVICE = 0x06;
    public static final int REINITIALIZE_SERVICE = 0x07;
    public static final int SHUT_DOWN_SERVICE = 0x08;
    public static final int START_SYSTEM = 0x09;
    public static final int JAVA_SERVICE_SHUTDOWN = 0x0A;
    public static final int GET_SPECIFIC_MESSAGE_RESULT = 0x0B;
    public static final int REQUEST_ID = 0x0C;
    public static final int REGET_SERVICE_PORT = 0x0D;
    public static final int REGET_SPECIFIC_MESSAGE_RESULT = 0x0E;
    public static final int CLEANUP_JRE_RESOURCES = 0x0F;
    public static final int REMOVE_JRE_SERVICE = 0x10;
    public static final int IS_ALIVE = 0x11;
    public static final int REREGISTER = 0x12;
    public static final int ASSIGN_FACTORY_IDENTITY = 0x13;
    public static final int CTRL_SYSTEM_SHUT_DOWN = 0x14;
    public static final int KILL_BQ_PROCESS = 0x15;
    public static final int REMOVE_PID_LIST = 0x16;

    /**
     * The serializer calls this on a fresh instance to learn how many values to decode and whether
     * each is read as an int or a string.
     */
    public ObjectDescription describeObject() {
        ObjectDescription objDesc = new ObjectDescription();
        // field types: 1 = integer, 5 = string
        objDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
        objDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
        objDesc.setFieldType(ObjectDescription.STRING_TYPE);
        objDesc.setFieldType(ObjectDescription.STRING_TYPE);
        return objDesc;
    }

    public ObjectDescription getMembers() {
        ObjectDescription objDesc = new ObjectDescription();
        objDesc.setField(this.m_opCode);
        objDesc.setField(this.m_intArg);
        objDesc.setField(this.m_strArg);
        objDesc.setField(this.m_str1Arg);
        return objDesc;
    }

    /**
     * Reads by position 0 to 3, matching describeObject; a string sent as null or empty comes back
     * as null.
     */
    public void setMembers(ObjectDescription objDesc) {
        this.m_opCode = objDesc.getInt(0);
        this.m_intArg = objDesc.getInt(1);
        this.m_strArg = objDesc.getString(2);
        this.m_str1Arg = objDesc.getString(3);
    }
}
