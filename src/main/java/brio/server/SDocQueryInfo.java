/*
 * Carries a query name, a data model name and a flag as a three-position record, with the flag
 * sent as 1 or 0 and read back as true for any non-zero value.
 */
package brio.server;

public class SDocQueryInfo implements MemberAccessor {

   private String m_queryName = null;
   private String m_dataModelName = null;
   private boolean m_isMDD = false;

    public ObjectDescription describeObject() {

		ObjectDescription ods = new ObjectDescription();


		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);

		return ods;
    }

   public ObjectDescription getMembers() {

		ObjectDescription ods = new ObjectDescription();


		ods.setField ( m_queryName );
		ods.setField ( m_dataModelName );
		ods.setField ( m_isMDD ? 1 : 0 );

		return ods;
   }

   public void setMembers(ObjectDescription _myContainer) {

		m_queryName = _myContainer.getString(0);
		m_dataModelName = _myContainer.getString(1);
		m_isMDD = _myContainer.getInt(2) != 0;

   }

}
