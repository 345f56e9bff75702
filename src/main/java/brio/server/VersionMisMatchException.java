package brio.server;

public class VersionMisMatchException extends Exception {
	public VersionMisMatchException(String msg){
		super(msg);
	}
}
