/*
 * Prints the query_string environment value and returns a new Result.
 */
package brio.server;

public class JumpGateHTMLProducer {

   public JumpGateHTMLProducer() {
   }
   
   public Result generateHtml(CGIEnv env) {
      Result  result = new Result();
      
      System.out.println(env.getEnvironmentValue("query_string"));
      
      return result;
   }
}
