/*
 * Carries one managed process's record through the MemberAccessor protocol. describeObject lists
 * eleven field types, getMembers writes the values in the same order, and setMembers reads them
 * back by index. The three methods must agree on that order: port, name, creation hour, minute and
 * second, start hour, minute and second, duration, status, user.
 */
package brio.server;

import java.io.Serializable;

/**
 * This class keeps information on processes that the server is managing.  It keeps the process name,
 * port number, user, status and timing information.
 */
public final class ProcessInfo implements MemberAccessor, Serializable
{
    /**
     * Types are positional: entries 1 and 10 are strings and all others are ints, so adding a
     * field means inserting it at the same position in all three methods.
     */
    public ObjectDescription describeObject()
    {
        ObjectDescription descr = new ObjectDescription();
        descr.setFieldType(ObjectDescription.INTEGER_TYPE);
        descr.setFieldType(ObjectDescription.STRING_TYPE);

        descr.setFieldType(ObjectDescription.INTEGER_TYPE);
        descr.setFieldType(ObjectDescription.INTEGER_TYPE);
        descr.setFieldType(ObjectDescription.INTEGER_TYPE);

        descr.setFieldType(ObjectDescription.INTEGER_TYPE);
        descr.setFieldType(ObjectDescription.INTEGER_TYPE);
        descr.setFieldType(ObjectDescription.INTEGER_TYPE);
        descr.setFieldType(ObjectDescription.INTEGER_TYPE);
        descr.setFieldType(ObjectDescription.INTEGER_TYPE);

        descr.setFieldType(ObjectDescription.STRING_TYPE);

        return descr;
    }

    public ObjectDescription getMembers()
    {
        ObjectDescription descr = new ObjectDescription();
        // The order of these setField calls fixes the indexes that setMembers reads, from port at
        // 0 to user at 10.
        descr.setField(m_portNum);
        descr.setField(m_processName);

        descr.setField(m_creationHH);
        descr.setField(m_creationMM);
        descr.setField(m_creationSS);

        descr.setField(m_startHH);
        descr.setField(m_startMM);
        descr.setField(m_startSS);
        descr.setField(m_executionDuration);


        descr.setField(m_status);

        descr.setField(m_username);

        return descr;
    }

    public void setMembers(ObjectDescription descr)
    {
        // Reads by fixed index; for example, getInt(9) is m_status because status is the tenth
        // value written by getMembers.
        m_portNum = descr.getInt(0);
        m_processName = descr.getString(1);

        m_creationHH = descr.getInt(2);
        m_creationMM = descr.getInt(3);
        m_creationSS = descr.getInt(4);

        m_startHH = descr.getInt(5);
        m_startMM = descr.getInt(6);
        m_startSS = descr.getInt(7);
        m_executionDuration = descr.getInt(8);

        m_status = descr.getInt(9);

        m_username = descr.getString(10);
    }


//*********************Member Variables*********************************************************
    public String m_processName = null;
    public String m_username = null;
    public int  m_portNum = 0;
    /**
     * Holds one of RUNNING, IDLE, EXITED or STARTING below; the default 0 matches none of them.
     */
    public int  m_status = 0;

    public int  m_creationHH = 0;
    public int  m_creationMM = 0;
    public int  m_creationSS = 0;

    public int  m_startHH = 0;
    public int  m_startMM = 0;
    public int  m_startSS = 0;
    public int  m_executionDuration = 0;


    public final static int RUNNING = 1;
    public final static int IDLE = 2;
    public final static int EXITED = 3;
    public final static int STARTING = 4;
}
