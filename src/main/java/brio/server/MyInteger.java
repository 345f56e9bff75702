package brio.server;

/**
 * MyInteger -- convenient class to hold an int value.
 */
class MyInteger {
    /**
     * Mutable holder a processor fills to hand back a port number.
     */
    public int val = 0;
}
