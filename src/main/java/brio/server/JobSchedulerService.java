/*
 * Sends job-scheduler calls (info, list, remove, schedule) down one shared path. That path gives
 * the request a unique output file name, authenticates the user when an authenticator is
 * configured, and passes the request by operation name to processRequest from the superclass
 * chain. On success it attaches the output file to the Result as a byte blob. getResult serves a
 * later lookup by message ID, attaching the recorded output file only when the stored result has
 * no error. Any exception on the shared path becomes an error Result instead of propagating.
 */
package brio.server;

final class JobSchedulerService extends ProcessorQueue {
   private ObjectRepository   m_objectRepository = null;

   private static final int   MESSAGE_TYPE = 3;

   public JobSchedulerService() {
      super(MESSAGE_TYPE);

      m_objectRepository = ObjectRepositoryImpl.getObjectRepository();
   }

   public Result getJobInfo(JobSchedulerRequest request, UlongObject callbackID) {
      return processJobSchedulerRequest("getJobInfo", request, callbackID);
   }

   public Result getJobList(JobSchedulerRequest request, UlongObject callbackID) {
      return processJobSchedulerRequest("getJobList", request, callbackID);
   }

   public Result getResult(UlongObject messageID, UlongObject callbackID) {
      String      fileName = getMessageOutFileName(messageID.getValue());
      Result      result = getMessageResult(messageID.getValue());

      if (result.getErrorCode() == 0  &&  fileName != null) {
         BQFile   file = new BQFile();

         file.newInputFile(fileName);
         result.setByteBlob(file);
      }

      return result;
   }

   public Result processJobSchedulerRequest(String serviceName, JobSchedulerRequest request, UlongObject callbackID) {
      Result      result = null;
      try {
         String      username = request.getUsername();
         String      password = request.getPassword();

         request.setAuthenticationStatus(true);

         request.setOutputFileName(ODSFile.uniqueFileName());

         if (m_userAuthentication != null) {
            // The password arrives URL-encoded and encrypted, so it is URL-decoded, then
            // decrypted, before authentication. A non-null return from authenticateUser means
            // failure and is sent back unchanged.
            if ((result = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(password)))) != null) {
               return result;
            }

            request.setAuthenticationStatus(true);
         }

         result = processRequest(serviceName, request, null, null, null, callbackID.getValue(), username, false);

         // If processRequest was successful, then the output file should contain data.
         if (result.getErrorCode() == 0) {
            BQFile   file = new BQFile();

            file.newInputFile(request.getOutputFileName());
            result.setByteBlob(file);
         }

         return result;
      }
      catch (Exception e) {
         return exceptionResult(e);
      }
   }

   public Result removeJob(JobSchedulerRequest request, UlongObject callbackID) {
      return processJobSchedulerRequest("removeJob", request, callbackID);
   }

   public Result scheduleJob(JobSchedulerRequest request, UlongObject callbackID) {
      return processJobSchedulerRequest("scheduleJob", request, callbackID);
   }
}
