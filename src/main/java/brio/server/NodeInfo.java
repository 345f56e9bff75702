package brio.server;

/**
 * Node information.<br>
 */
public final class NodeInfo implements MemberAccessor {

    /**
     * Name of the node.
     */
    private String m_nodeName = null;

    /**
     * Information about all processes running on the node.
     */
    private ProcessInfo[] m_processInfoArray = null;

    /**
     * Constructor.
     */
    public NodeInfo() {

    }
    
    /**
     * Describe class layout.<br>
     */
    public ObjectDescription describeObject() {

        // Field types sit in the same positions that getMembers fills and setMembers reads: node
        // name at 0, process array at 1. Changing one of the three methods alone breaks
        // translation.
        ObjectDescription oDesc = new ObjectDescription();
        oDesc.setFieldType(ObjectDescription.STRING_TYPE);
        oDesc.setFieldType(ObjectDescription.OBJECTARRAY_TYPE);
        return oDesc;
    }

    /**
     * Supply the class object values to the translator.<br>
     */
    public ObjectDescription getMembers() {

        ObjectDescription oDesc = new ObjectDescription();

        // Add the node name.
        oDesc.setField(m_nodeName);
        
        // Add the process info array.
        oDesc.setField(m_processInfoArray);

        return oDesc;
    }

    /**
     * Get the values from the translator into the class object.<br>
     */
    public void setMembers(ObjectDescription oDesc) {

        m_nodeName = oDesc.getString(0);
        // The translator must return an array whose runtime type is ProcessInfo[], or this cast
        // throws ClassCastException.
        m_processInfoArray = (ProcessInfo[]) oDesc.getObjectArray(1);
    }

    /**
     * Set the node name.
     */
    public void setNodeName(String nodeName) {
        m_nodeName = nodeName;
    }
    
    /**
     * Set the process info array.
     */
    public void setProcessInfoArray(ProcessInfo[] processInfoArray) {
        m_processInfoArray = processInfoArray;
    }
    
}
