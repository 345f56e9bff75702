package brio.server;

import java.util.Vector;

class List extends Vector {
   private ListFinderCondition   m_currentObjectCondition = null;
   private ListObjectAction      m_currentObjectAction = null;

   /**
    * Applies the specified action to every element of the list. Always returns null.
    */
   private Object applyActionOnAllElements(ListObjectAction action, boolean forResult) {
      int            size = size();
      
      for (int count = 0; count < size; count++) {
         if (forResult) {
            action.applyForResult(elementAt(count));
         } else {
            action.apply(elementAt(count));
         }
      }

      return null;
   }

   /**
    * Applies the specified action on the objects in the list, optionally while holding
    * the list's lock for the duration of the operation.
    * 
    * @param   action   The action to perform on each object.
    */
   public void applyActionOnAllObjects(boolean synchronizeAccess, ListObjectAction action) {
      if (synchronizeAccess) {
         synchronized (this){
            applyActionOnAllElements(action, false);
         }
      } else {
         applyActionOnAllElements(action, false);
      }
   }

   /**
    * Applies the specified action on the objects in the list, optionally while holding
    * the list's lock for the duration of the operation.
    * 
    * @param   action   The action to perform on each object.
    */
   public Object applyActionOnAllObjects(boolean synchronizeAccess, ListObjectAction action, boolean forResult) {
      Object         result = null;
      
      if (synchronizeAccess) {
         synchronized (this){
            result = applyActionOnAllElements(action, true);
         }
      } else {
         result = applyActionOnAllElements(action, true);
      }

      return result;
   }

   /**
    * Apply the specified action on the first object in the list satisfying the specified condition.
    * @param condition - the condition an object in the list must satisfy in order for the specified
    * action to be performed on it.
    * @param action - the action to be applied to an object in the list if it satisfies the specified condition.
    */
   public void applyActionOnOneObject(boolean synchronizeAccess, ListFinderCondition condition, ListObjectAction action) {
      applyActionOnOneObject(synchronizeAccess, condition, action, false);
   }

   /**
    * Apply the specified action on the first object in the list satisfying the specified condition.
    * @param condition - the condition an object in the list must satisfy in order for the specified
    * action to be performed on it.
    * @param action - the action to be applied to an object in the list if it satisfies the specified condition.
    */
   public Object applyActionOnOneObject(boolean synchronizeAccess, ListFinderCondition condition, ListObjectAction action, boolean forResult) {
      Object         value = null;
      
      if (synchronizeAccess) {
         synchronized (this){
            value = findAndApplyAction(condition, action, forResult);
         }
      } else {
         value = findAndApplyAction(condition, action, forResult);
      }
      
      return value;
   }

   private Object findAndApplyAction(ListFinderCondition condition, ListObjectAction action, boolean forResult) {
      Object      object = findObjectOnCondition(condition);
      Object      value = null;
      
      if (object != null) {
         if (forResult) {
            value = action.applyForResult(object);
         } else {
            action.apply(object);
         }
      }

      return value;
   }

   /**
    * Optionally synchronizes the list and finds an object in the list satisfying the specified
    * condition.
    * @param   condition   The condition the object must satisfy.
    * @return  Object   Returns the object in the list founding satisfying the specified condition.
    */
   public Object findObject(boolean synchronizeAccess, ListFinderCondition condition) {
      if (synchronizeAccess) {
         synchronized (this){
            return findObjectOnCondition(condition);
         }
      } else {
         return findObjectOnCondition(condition);
      }
   }

   /**
    * Method to search the list looking for the first object in the list satisfying the specified condition
    * @param   condition   The condition to be satisfied.
    * @return  Object   Returns the first object found in the list that satisfies the specified condition.
    */
   private Object findObjectOnCondition(ListFinderCondition condition) {
      Object         object;
      int            size = size();

      for (int index = 0; index < size; index++) {
         object = elementAt(index);

         if (condition.isFound(object)) {
            return object;
         }
      }

      return null;
   }

   /**
    * Remove the specified object from the list.
    */
   public void removeObject(Object object) {
      removeElement(object);
   }
}
