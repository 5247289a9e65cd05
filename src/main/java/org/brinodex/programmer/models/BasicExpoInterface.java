package org.brinodex.programmer.models;

/**
 * Models that can switch basic expo on or off for the transmitter.
 */
public interface BasicExpoInterface
{
	/**
	 * Is basic expo enabled for this Tx
	 */
	boolean getExpoEnabled();
	void setExpoEnabled(final boolean expoEnabled);
}
