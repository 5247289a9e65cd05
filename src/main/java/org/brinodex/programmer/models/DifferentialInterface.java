/*
 * Adds a differential value per graphable and position index, and isDifferentialAvailable tells
 * whether it applies.
 */
package org.brinodex.programmer.models;

public interface DifferentialInterface
	extends GraphableInterface
{	
	boolean isDifferentialAvailable();
	int getDifferential(final int graphableIndex, final int positionIndex);
	void setDifferential(final int graphableIndex, final int positionIndex, final int value);
}
