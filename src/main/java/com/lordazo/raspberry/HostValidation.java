/*
 * Range checks for the four numbers of an IPv4 host and a port typed on the main screen.
 */
package com.lordazo.raspberry;

class HostValidation {
    static boolean validIPNumber(int ip) {
        return ip >= 0 && ip <= 255;
    }

    static boolean validIPLastNumber(int ip) {
        return ip > 0 && ip < 255;
    }

    static boolean validPort(int port) {
        return port > 0 && port <= 65535;
    }
}
