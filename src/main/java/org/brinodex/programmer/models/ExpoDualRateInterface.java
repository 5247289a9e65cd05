/*
 * Reads and writes expo and dual rate separately for the positive and negative side, each
 * addressed by axis and flight mode index, alongside the switch and position queries of
 * GraphableInterface.
 */
package org.brinodex.programmer.models;

public interface ExpoDualRateInterface
	extends GraphableInterface
{
	int getPositiveExpo(final int axis, final int flightMode);
	void setPositiveExpo(final int axis, final int flightMode, final int value);
	
	int getNegativeExpo(final int axis, final int flightMode);
	void setNegativeExpo(final int axis, final int flightMode, final int value);

	
	int getPositiveDualRate(final int axis, final int flightMode);
	void setPositiveDualRate(final int axis, final int flightMode, final int value);
	
	int getNegativeDualRate(final int axis, final int flightMode);
	void setNegativeDualRate(final int axis, final int flightMode, final int value);
}
