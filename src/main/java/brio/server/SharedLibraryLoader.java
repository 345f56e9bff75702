package brio.server;

/**
 * Loading this class loads the ODSSerial library, which both native methods need.
 */
class SharedLibraryLoader {
    public static int WINDOW_SYSTEM_PLATFORM = 1;
    public static int UNIX_SYSTEM_PLATFORM   = 2;
    
	static {
        // load the library
        System.loadLibrary("ODSSerial");
    }

	// returns the platform that we are running on
	public native static int getSystemPlatform();

	// one time initialization
	public native static void initialize();
}
