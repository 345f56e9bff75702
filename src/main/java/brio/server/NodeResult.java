package brio.server;

/**
 * NodeResult.java is the class for storing node result information
 * for resource handler. 
 */

public final class NodeResult implements MemberAccessor {

    /**
     * Host node name
     */
    private String m_nodeName = null;
    
    /**
     * array of information about all processes running on the node.
     */
    private ProcessInfo[] m_processInfoArray = null;
    
    /**
     * error code.
     */
    private int m_errorCode = 0;

    /**
     * Constructor.
     */
    public NodeResult() {
        
    }
    
    /**
     * Describe class layout.
     */
    public ObjectDescription describeObject() {

        // Positions here, in getMembers and in setMembers must agree: node name 0, error code 1,
        // process array 2. This order differs from the field declarations, so keep it when adding
        // members.
        ObjectDescription oDesc = new ObjectDescription();
        oDesc.setFieldType(ObjectDescription.STRING_TYPE);
        oDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
        oDesc.setFieldType(ObjectDescription.OBJECTARRAY_TYPE);
        return oDesc;
    }

    /**
     * Supply the class object values to the translator.
     */
    public ObjectDescription getMembers() {

        ObjectDescription oDesc = new ObjectDescription();

        oDesc.setField(m_nodeName);
        oDesc.setField(m_errorCode);
        oDesc.setField(m_processInfoArray);

        return oDesc;
    }

    /**
     * Get the values from the translator into the class object.
     */
    public void setMembers(ObjectDescription oDesc) {

        m_nodeName = oDesc.getString(0);
        m_errorCode = oDesc.getInt(1);
        // Requires a ProcessInfo[] from the translator; a null array is kept as null.
        m_processInfoArray = (ProcessInfo[]) oDesc.getObjectArray(2);
    }

    /**
     * Set the node name
     */
    public void setNodeName(String nodeName) {
        m_nodeName = nodeName;
    }
    
    /**
     * Set the process info array
     */
    public void setProcessInfoArray(ProcessInfo[] processInfoArray) {
        m_processInfoArray = processInfoArray;
    }
    
    /**
     * Set the error code
     */
    public void setErrorCode(int errorCode) {
        m_errorCode = errorCode;
    }
    
}
