package com.syretec.javux.wings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Each tick reaches target.wingProcessActionEvent on the event thread, with the timer as the
 * event source.
 */
public class WingTimer
{
	private javax.swing.Timer timer;
	private WingComponent target;

	public WingTimer(int ms, boolean repeat, WingComponent target)
	{
		this.target=target;
		timer=new javax.swing.Timer(ms, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				WingTimer.this.target.wingProcessActionEvent(new ActionEvent(WingTimer.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		timer.setRepeats(repeat);
	}

	public void start()
	{
		timer.start();
	}

	public void stop()
	{
		timer.stop();
	}
}
