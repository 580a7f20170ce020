/*
 * Stand-in for FMOD's audio device, which the native sound engine plays through: a device is not
 * rebuilt here, so starting and stopping it does nothing.
 */
package org.fmod;

public class FMODAudioDevice {
	public void start() {
	}

	public void stop() {
	}
}
