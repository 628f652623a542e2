/*
 * Contract for games that write their state into a PropTree node.
 */
package com.syretec.server.jjtp.game;

import com.syretec.javux.proptree.PropTree;

public interface PropTreeWritable
{
  public void writeState(PropTree pt, boolean profile, int seatId);
}
