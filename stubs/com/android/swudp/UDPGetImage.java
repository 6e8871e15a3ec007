/*
 * Stand-in for the device maker's UDP image library (com.android.swudp), which cannot be had.
 * UDPListenThread only constructs it, so it is an empty class.
 */
package com.android.swudp;

public class UDPGetImage {
}
