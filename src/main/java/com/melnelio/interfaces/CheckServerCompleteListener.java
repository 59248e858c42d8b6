package com.melnelio.interfaces;

/**
 * Result of CheckServerExternally.start: 0 = a server answered, 1 = no connection (no server answered).
 */
public interface CheckServerCompleteListener {
    void complete(int status);
}
