package brio.server;

class LocalMachineServiceController {
   private Admin  m_admin = null;
   private Result m_result = null;

   public LocalMachineServiceController() {
      m_result = new Result();
      m_admin = (Admin) ObjectRepositoryImpl.getObjectRepository().getAnInstance("brio.server.AdminImpl", null);
   }
   
   public Result shutdownSystem() {
      m_admin.shutdownSystem();
      
      return m_result;
   }

   public Result startSystem() {
      return m_result;
   }

}
