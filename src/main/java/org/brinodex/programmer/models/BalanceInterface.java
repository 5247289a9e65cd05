/*
 * Reads and writes a balance point array for each graphable index.
 */
package org.brinodex.programmer.models;

public interface BalanceInterface
	extends GraphableInterface
{
	int getNumBalancePoints();

	int[] getBalance(int graphableIndex);

	void setBalance(int graphableIndex, final int[] dataPoints);
}
