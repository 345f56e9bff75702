package brio.server;

final class SheetInfo implements MemberAccessor
{
    //the sheetinformation types as used by a polymorphic array.
    public static final int SHEETINFOTYPE_NULL      = 0;
    public static final int SHEETINFOTYPE_RESULT    = 1;
    public static final int SHEETINFOTYPE_PIVOT     = 2;
    public static final int SHEETINFOTYPE_CHART     = 3;

    // sheet type and name
    private int     m_type = SHEETINFOTYPE_NULL;
    private String  m_name = null;

    // constructor
    public SheetInfo() {
    }


    // describe the class's member: an int field and a string field
    public ObjectDescription describeObject() {
        // Field types must match the order getMembers sets values and setMembers reads them by
        // index: the int type at 0, the name at 1.
        ObjectDescription description = new ObjectDescription();

        description.setFieldType(ObjectDescription.INTEGER_TYPE);
        description.setFieldType(ObjectDescription.STRING_TYPE);

        return description;
    }


    // get the object description
    public ObjectDescription getMembers() {
        ObjectDescription description = new ObjectDescription();
    
        description.setField(m_type);
        description.setField(m_name);
    
        return description;
    }


    // get sheet name
    public String getName() {
        return m_name;
    }


    // get type
    public int getType() {
        return m_type;
    }


    // set the member
    public void setMembers(ObjectDescription description) {
        m_type = description.getInt(0);
        m_name = description.getString(1);
    }
}
