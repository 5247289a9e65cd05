/*
 * Base for the communication workers: a subclass runs its loop on a thread while running is true,
 * and shares the protocol object and the keep-alive flag.
 */
package org.brinodex.programmer.communication;

public abstract class DataCommunication implements Runnable {

    protected volatile boolean running;
    protected boolean isKeepAlive;
    protected SpektrumFSKProtocol fskProtocol;
    

    public DataCommunication() {
      running = false;

    }

    public abstract void setMessageToSend(STR_FSK_MESSAGE message);

    public abstract void setAcklessMode(boolean ackless);

    public void stop() {
      running = false;
      
    }

    /**
     * An interrupt ends the sleep early and is otherwise ignored.
     */
    protected void comSleep(int time) {
      try {
		Thread.sleep(time);
	} catch (InterruptedException e) {
	}
    }
}
