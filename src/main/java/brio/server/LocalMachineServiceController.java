/*
 * Gets an Admin from the object repository, trying the dispatcher implementation first and then
 * the slave one, and forwards system shutdown to it; both operations return one shared Result
 * instance.
 */
package brio.server;

class LocalMachineServiceController {
   private Admin  m_admin = null;
   private Result m_result = null;

   public LocalMachineServiceController() {
      m_result = new Result();
      ObjectRepository repository = ObjectRepositoryImpl.getObjectRepository();
      m_admin = (Admin) repository.getAnInstance("brio.server.DispatcherAdminImpl", null);
      if (m_admin == null) {
         m_admin = (Admin) repository.getAnInstance("brio.server.SlaveAdminImpl", null);
      }
   }
   
   public Result shutdownSystem() {
      // If neither lookup produced an Admin, this call throws NullPointerException.
      m_admin.shutdownSystem();
      
      return m_result;
   }

   public Result startSystem() {
      return m_result;
   }

}
