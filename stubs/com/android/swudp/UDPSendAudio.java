/*
 * Stand-in for the device maker's UDP audio library (com.android.swudp), which cannot be had.
 * UDPSendAudioDataThread only constructs it, so it is an empty class.
 */
package com.android.swudp;

public class UDPSendAudio {
}
