/*
 * Wraps one integer lock-mode code and reports which of the six named modes it equals. A code
 * outside 1 to 6 makes every query return false.
 */
package brio.server;

public class LockMode {
   private int    m_lockMode = 0;

   public static final int READ_LOCK = 1;
   public static final int WRITE_LOCK = 2;
   public static final int IREAD_LOCK = 3;
   public static final int IWRITE_LOCK = 4;
   public static final int UPDATE_LOCK = 5;
   public static final int EXCL_LOCK = 6;

   /**
    * The code is stored without checking it against the defined constants.
    */
   public LockMode(int lockMode) {
      m_lockMode = lockMode;
   }

   public boolean isExclusiveLock() {
      return (m_lockMode == EXCL_LOCK);
   }

   public boolean isIReadLock() {
      return (m_lockMode == IREAD_LOCK);
   }

   public boolean isIWriteLock() {
      return (m_lockMode == IWRITE_LOCK);
   }

   public boolean isReadLock() {
      return (m_lockMode == READ_LOCK);
   }

   public boolean isUpdateLock() {
      return (m_lockMode == UPDATE_LOCK);
   }

   public boolean isWriteLock() {
      return (m_lockMode == WRITE_LOCK);
   }
}
