/*
 * Holds a date and time as separate parts and serializes them as one float followed by eight
 * integers, in the same order in describeObject, getMembers and setMembers. initialize sets all
 * parts at once, and getDate turns the year, month, day and clock fields into a java.util.Date,
 * ignoring the fraction, day of week and day of year.
 */
package brio.server;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class SDate implements MemberAccessor, Serializable {


   private float m_fraction = 0;
   private int m_seconds = 0;
   private int m_minutes = 0;
   private int m_hours = 0;
   private int m_dayOfMonth = 0;
   private int m_dayOfWeek = 0;
   private int m_dayOfYear = 0;
   private int m_month = 0;
   private int m_year = 0;

    public ObjectDescription describeObject() {

		ObjectDescription ods = new ObjectDescription();


		ods.setFieldType(ObjectDescription.FLOAT_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);

		return ods;
    }

   /**
    * Clearing the calendar first zeroes milliseconds and every field not set below, so the result
    * picks up nothing from the current time. The month is one-based here while Calendar's is
    * zero-based, so month 3 becomes Calendar.MARCH; with the calendar's default leniency a month
    * of 0 rolls back to December of the previous year. The default time zone applies.
    */
   public Date getDate() {

		Calendar cal = new GregorianCalendar();

		cal.clear();

		cal.set( m_year,
				 m_month - 1,
				 m_dayOfMonth,
				 m_hours,
				 m_minutes,
				 m_seconds );

		return cal.getTime();

   }

   public int getDayOfMonth() {

		return m_dayOfMonth;

   }

   public int getDayOfWeek() {

		return m_dayOfWeek;

   }

   public int getDayOfYear() {

		return m_dayOfYear;

   }

   public float getFraction() {

		return m_fraction;

   }

   public int getHours() {

		return m_hours;

   }

   public ObjectDescription getMembers() {

		ObjectDescription ods = new ObjectDescription();


		ods.setField ( m_fraction );
		ods.setField ( m_seconds );
		ods.setField ( m_minutes );
		ods.setField ( m_hours );
		ods.setField ( m_dayOfMonth );
		ods.setField ( m_dayOfWeek );
		ods.setField ( m_dayOfYear );
		ods.setField ( m_month );
		ods.setField ( m_year );

		return ods;
   }

   public int getMinutes() {

		return m_minutes;

   }

   public int getMonth() {

		return m_month;

   }

   public int getSeconds() {

		return m_seconds;

   }

   public int getYear() {

		return m_year;

   }
   
   /**
    * Assigns every part in wire order without range checks; getDate expects the month to be
    * one-based.
    */
   public void initialize(float _fraction,
						  int _seconds,
						  int _minutes,
						  int _hours,
						  int _dayOfMonth,
						  int _dayOfWeek,
						  int _dayOfYear,
						  int _month,
						  int _year) {


	  m_fraction   = _fraction;
	  m_seconds    = _seconds;
	  m_minutes    = _minutes;
	  m_hours      = _hours;
	  m_dayOfMonth = _dayOfMonth;
	  m_dayOfWeek  = _dayOfWeek;
	  m_dayOfYear  = _dayOfYear;
	  m_month      = _month;
	  m_year       = _year;
	
   }

   public void setMembers(ObjectDescription _myContainer) {

		m_fraction = _myContainer.getFloat(0);
		m_seconds = _myContainer.getInt(1);
		m_minutes = _myContainer.getInt(2);
		m_hours = _myContainer.getInt(3);
		m_dayOfMonth = _myContainer.getInt(4);
		m_dayOfWeek = _myContainer.getInt(5);
		m_dayOfYear = _myContainer.getInt(6);
		m_month = _myContainer.getInt(7);
		m_year = _myContainer.getInt(8);

   }

}
