package com.lorrelix.dzzz.service;

import java.io.FileDescriptor;

/**
 * Native firewall wrapper
 */
public class Firewall {
    static {
        // The native methods below can only run once libfirewall loads, and this happens the first
        // time the class is used.
        System.loadLibrary("firewall");
    }

    // hand the file descriptor to native code to start the firewall
    public static native void startFireWall(FileDescriptor descriptor, InterfaceHandler handler);

    // hand the descriptor to native code to stop the firewall
    public static native void stopFireWall(FileDescriptor descriptor);

    // called from interface handler to apply a changed configuration
    public static native void reconfig();
    
}
