/*
 * Trainer settings a model may offer: whether they can be configured, a type picked from a list,
 * and for each channel whether the master side controls it.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public interface TrainerInterface
{
	public boolean isTrainerConfigurable();
		
	public ArrayList getAvailableTrainerTypes();
	public Object getTrainerType();
	public void setTrainerType(Object type);
	
	public int getTrainerChannelCount();
	public boolean isTrainerChannelMaster(int channel);
	public void setTrainerChannelControl(int channel, boolean isMaster);
	public String getChannelName(int channel);
}
