/*
 * Stand-in for the JDK 8 class com.sun.net.ssl.internal.ssl.Provider, which JDK 17 no longer has.
 * Like the old one it is the JSSE provider under the name "SunJSSE": Security.addProvider leaves
 * it out when SunJSSE is already installed, as it always is on JDK 17, so it adds nothing.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        // Registers no services, unlike JDK 8's.
        super("SunJSSE", "17", "Stand-in for the JDK 8 JSSE provider class");
    }
}
