/*
 * Stand-in for the Tencent MTA analytics start failure (com.tencent.stat.MtaSDkException).
 */
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}
