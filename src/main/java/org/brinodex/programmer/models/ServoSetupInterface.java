/*
 * Per-channel servo settings a model may offer: name, travel, subtrim, reversal and source.
 * Channels are passed as int numbers, and getNumOutputs reports the output count. Sources are
 * untyped Objects picked from getSourceList.
 */
package org.brinodex.programmer.models;

import java.util.ArrayList;

public interface ServoSetupInterface {
	public String getChannelName(int channel);
	
	public int [] getChannelTravel(int channel);
	public void setChannelTravel(int channel, int [] travel);
	
	public boolean isChannelSourceSelectable(int channel);
	public Object getChannelSource(int channel);
	public String getChannelSourceName(int channel);
	public void setChannelSource(int channel, Object source);
	
	public ArrayList getSourceList();
	
	public int getChannelSubtrim(int channel);
	public void setChannelSubtrim(int channel, int subtrim);
	public int getSubtrimRange();
	
	public boolean isChannelReversed(int channel);
	public void setChannelReversed(int channel, boolean reversed);
	
	public int getNumOutputs();
}
