package brio.server;

/**
 * A class that represents a null object.<br>
 */
public class NullObject implements MemberAccessor {

    /**
     * The class name of the null object.
     */
    private String m_className = null;

    /**
     * Constructor.
     */
    public NullObject() {

    }

    /**
     * Constructor.
     */
    public NullObject(String className) {
        m_className = className;
    }

    /**
     * Describe the MemberAccessor layout.<br>
     */
    public ObjectDescription describeObject() {

        // A single field, the class name, at position 0 in getMembers and setMembers.
        ObjectDescription oDesc = new ObjectDescription();

        oDesc.setFieldType(ObjectDescription.STRING_TYPE);

        return oDesc;
    }

    /**
     * Get the class name.<br>
     */
    public final String getClassName() {

        return m_className;
    }

    /**
     * Get the object's data for the translator.<br>
     */
    public ObjectDescription getMembers() {

        ObjectDescription oDesc = new ObjectDescription();

        oDesc.setField(m_className);

        return oDesc;
    }

    /**
     * Load the class by its name; null if it cannot be found.<br>
     */
    public final Class getNullObjectClass() {

        // An unknown name gives null instead of ClassNotFoundException; a null class name is not
        // caught, as Class.forName throws NullPointerException for it.
        try {

            return Class.forName(m_className);
        } catch (ClassNotFoundException e) {

            return null;
        }
    }

    /**
     * Set the object's data from the translator.<br>
     */
    public void setMembers(ObjectDescription oDesc) {

        m_className = oDesc.getString(0);
    }
}
