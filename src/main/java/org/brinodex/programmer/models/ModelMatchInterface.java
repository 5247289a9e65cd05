/*
 * Lets a model carry the match number that ModelCache assigns per UUID.
 */
package org.brinodex.programmer.models;

public interface ModelMatchInterface
{
	public int getModelMatchID();
	
	public void setModelMatchID(int matchID);
}
