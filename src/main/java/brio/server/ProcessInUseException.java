package brio.server;

/**
 * This class is a child of Exception
 */
class ProcessInUseException extends Exception
{
}
