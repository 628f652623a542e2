package com.syretec.javux.wings;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * Two components with a movable divider between them: orientation 0 puts them side by side
 * (left|right), 1 stacks them (top/bottom). Left and top are the same first slot, right and
 * bottom the second. The divider is a JDK split pane inside.
 */
public class WingSplitPane extends WingComponent
{
	protected JSplitPane split;

	public WingSplitPane(int orientation)
	{
		setLayout(new BorderLayout());
		split=new JSplitPane(orientation==0 ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
		split.setBorder(null);
		split.setOpaque(false);
		split.setContinuousLayout(true);
		add(split, BorderLayout.CENTER);
	}

	public void setLeftComponent(Component c)
	{
		split.setLeftComponent(c);
	}

	public void setRightComponent(Component c)
	{
		split.setRightComponent(c);
	}

	public void setTopComponent(Component c)
	{
		split.setTopComponent(c);
	}

	public void setBottomComponent(Component c)
	{
		split.setBottomComponent(c);
	}

	/**
	 * Share of extra space that goes to the first component (0..1).
	 */
	public void setResizeWeight(double weight)
	{
		split.setResizeWeight(weight);
	}
}
