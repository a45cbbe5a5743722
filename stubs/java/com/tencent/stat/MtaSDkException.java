/*
 * Stand-in for the exception of the Tencent MTA analytics SDK, which no reachable registry serves.
 */
package com.tencent.stat;

public class MtaSDkException extends Exception {
}
