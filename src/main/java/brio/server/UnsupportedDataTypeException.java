package brio.server;

/**
 * Exception thrown when the requested data type is not supported by
 * the mechanism that was invoked. 
 * 
 */
@SuppressWarnings("serial")
class UnsupportedDataTypeException extends Exception {
}
