/*
 * Carries a reply of two ints and one string through MemberAccessor. describeObject, getMembers
 * and setMembers all use the same field order, so the serializer can write the reply and rebuild
 * it by position.
 */
package brio.server;

public final class SimpleResult implements MemberAccessor {
    public int m_intValue = 0;
    public int m_intValue1 = 0;
    public String m_strValue = null;

    public ObjectDescription describeObject() {
        ObjectDescription objDesc = new ObjectDescription();
        // field types: 1 = integer, 5 = string
        objDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
        objDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
        objDesc.setFieldType(ObjectDescription.STRING_TYPE);
        return objDesc;
    }

    public ObjectDescription getMembers() {
        ObjectDescription objDesc = new ObjectDescription();
        objDesc.setField(this.m_intValue);
        objDesc.setField(this.m_intValue1);
        objDesc.setField(this.m_strValue);
        return objDesc;
    }

    /**
     * A string sent as null or empty is restored as null.
     */
    public void setMembers(ObjectDescription objDesc) {
        this.m_intValue = objDesc.getInt(0);
        this.m_intValue1 = objDesc.getInt(1);
        this.m_strValue = objDesc.getString(2);
    }
}
