package brio.server;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * This class contains various kinds of utility functions.
 * 
 */
class Util {
    
    /**
     * Garbage collection.
     */
    public static synchronized void garbageCollection() {
    	Runtime r = Runtime.getRuntime();
    	r.gc();
    }

    /**
     * Return the bytes from MessageDigest.
     */
    public static byte[] getDigest(String input) {
    	byte[] bytes = null;
    	try {
    		MessageDigest md = MessageDigest.getInstance("SHA-1");
    		md.update(input.getBytes());
    		bytes = md.digest();
    	} catch (NoSuchAlgorithmException e) {
    	}
    	return bytes;
    }
    
    /**
     * Return the String representation from MessageDigest.
     */
    public static String getDigestString(String input) {
    	byte[] bytes = getDigest(input);
    	StringBuffer sb = new StringBuffer();
    	if (bytes != null) {
    		for (int i = 0; i < bytes.length; i++) {
        		sb.append(Integer.toString(bytes[i]));
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Return the host name according to configured node identifier option.
     * 
     * @param addr the address to resolve; its host name is returned if the
     *     node is identified by host name, otherwise its IP address
     */
    public static String getHostName(InetAddress addr) {
		if (SystemEnvironment.isNodeByHostName()) {
			return addr.getHostName();
		} else {
			return addr.getHostAddress();
		}
    }

    /**
     * Log a TRACE message: Action: xxx, Host: xxx, Message: xxx
     */
    public static void logActionTraceMessage(String action, String host, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("<Action>: ");
        sb.append(action);
        sb.append(" <Host Name>: ");
        sb.append(host);
        sb.append(" <Message>: ");
        sb.append(message);
	    Log.logTraceMessage(sb.toString());
    }

    /**
     * Round up to nearest multiple of a power-of-two number.
     * For example if size = 7 and pow2 = 4, return 8;
     * if size = 8 and pow2 = 4, return 8;
     * if size = 9 and pow2 = 4, return 12;
     * 
     * Essentially, it is used for data alignment. size is the data
     * size and pow2 is the boundary number.
     */
    public static int roundupTo(int size, int pow2) {
	    return (size + (pow2 - 1)) & ~(pow2 - 1);
    }

    /**
     * Sleep.
     * @parm timeout specify timeout in seconds
     */
    public static void sleep(int timeout) {
		timeout = timeout * 1000;
		while (timeout > 0) {
	    	Date d = new Date();
	    	try {
				Thread.currentThread().sleep(timeout);
			} catch (InterruptedException e) {
			}
	    	timeout -= (int) (new Date().getTime() - d.getTime());
		}
    }
    
    /**
     * Sort an array of objects.
     */
	public Object[] sortObjectArray(Object[] array, SortCompare compare) {
		if (array == null) return null;
	    Object temp = null;
	    int i = 0;
	    int maxElement = 0;
	    int j = 0;
		
	    maxElement = array.length;

		for (i = 0; i < maxElement; i++) {
	    	int compRes = i;
	    	for (j = i; j < maxElement; j++) {
	        	if (compare.compareObject(array[compRes], array[j]) > 0) {
		    	temp = array[j];
		    	array[j] = array[compRes];
		    	array[compRes] = temp;
	        	}
	    	}
		}
		return array;
	}
	
	/**
     * Sort an array of Strings.
     */
	public String [] sortStringArray(String [] array) {
		return (new StringArraySorting().sort(array));
	}
	
	class StringArraySorting implements SortCompare{
		public int compareObject(Object obj1, Object obj2) {
		    return ((String)obj1).compareTo(((String)obj2));
		}
		
		public String [] sort(String [] objectArray) 
		{
			return (String [])sortObjectArray(objectArray, this);
		}	
	}
}
