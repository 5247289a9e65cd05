/*
 * For each axis and flight mode index, it gets and sets a priority, a gain and a heading gain, and
 * each gain is paired with a flag saying whether it is absolute. The switch and position queries
 * come from GraphableInterface.
 */
package org.brinodex.programmer.models;

public interface GainInterface
	extends GraphableInterface
{
	int getPriority(final int axis, final int flightModeIndex);
	void setPriority(final int axis, final int flightModeIndex, final int value);
	
	int getGain(final int axis, final int flightModeIndex);
	void setGain(final int axis, final int flightModeIndex, final int value);
	
	boolean isGainAbsolute(final int axis, final int flightModeIndex);
	void setGainAbsolute(final int axis, final int flightModeIndex, final boolean isAbsolute);
	
	int getHeadingGain(final int axis, final int flightModeIndex);
	void setHeadingGain(final int axis, final int flightModeIndex, final int value);
	
	boolean isHeadingGainAbsolute(final int axis, final int flightModeIndex);
	void setHeadingGainAbsolute(final int axis, final int flightModeIndex, final boolean isAbsolute);
}
