/*
 * Fixes the minimum accepted client version as four numbers and builds a mismatch message from
 * them.
 */
package brio.server;

public interface VersionCheck {
	public static final int[] ACCEPTED_VERSION_NUM = createAcceptedVersionNum();
	public static final String VersionMisMatchErrorMsg = 
		new StringBuffer()
			.append(" ODS expect client with version ")
			.append(ACCEPTED_VERSION_NUM[0])
			.append(".")
			.append(ACCEPTED_VERSION_NUM[1])
			.append(".")
			.append(ACCEPTED_VERSION_NUM[2])
			.append(".")
			.append(ACCEPTED_VERSION_NUM[3])
			.append(" and above. Please check your installation.")
			.toString();			

	public static int[] createAcceptedVersionNum(){
		int[] RtVal = new int[4];
		RtVal[0] = 6;
		RtVal[1] = 5;
		RtVal[2] = 0;
		RtVal[3] = 30;	
		
		return RtVal;
	}
}
