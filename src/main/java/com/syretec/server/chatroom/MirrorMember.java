/*
 * A Member that also joins a second ChatHandler for the same master, and leaves both together.
 */
package com.syretec.server.chatroom;

public class MirrorMember extends Member
{
	public int counter = 0;
	protected final Member mirror;
	
	public MirrorMember(Member master, ServiceBase service, ChatHandler mirror)
	{
		super(master, service);
		this.mirror = new Member(master, mirror);
	}
	
	public void leave()
	{
		super.leave();
		mirror.leave();
	}
	
}
