/*
 * A mutable tree node that holds any item, a parent link, an expanded flag and an ordered list of
 * children created on demand. insert and remove keep each child's parent link in step with the
 * child list. getLevel and isChildOf rely on that by walking upward through parent links, and the
 * child-list methods synchronize on the node whose list they touch.
 */
package com.syretec.javux.wings.tree;

import java.util.Vector;

public class TreeNode
{
    protected TreeNode parent;
    /**
     * Stays null until the first insert, so a new node counts zero children and is a leaf.
     */
    protected Vector childs;
    protected boolean expanded;
    protected Object item;

    public TreeNode(Object item)
    {
        this.item=item;
    }

    public TreeNode getParent()
    {
        return parent;
    }

    public void setItem(Object item)
    {
        this.item=item;
    }

    public Object getItem()
    {
        return item;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded=expanded;
    }

    public boolean isLeaf()
    {
        return getChildCount()==0;
    }

    public synchronized int getChildCount()
    {
        return (childs!=null ? childs.size() : 0);
    }

    public int getLevel()
    {
        int level=0;
        TreeNode node=parent;
        // Counts parent links up to the root, so a root gives 0 and a root's direct child gives 1.
        while(node!=null) { level++; node=node.parent; }
        return level;
    }

    /**
     * True for any ancestor, not only the direct parent; a node is never a child of itself.
     */
    public boolean isChildOf(TreeNode node)
    {
        TreeNode p=parent;
        while(p!=null) { if(p==node) return true; p=p.parent; }
        return false;
    }

    public synchronized void insert(TreeNode node,int index)
    {
        if(childs==null) childs=new Vector();
        int n=childs.size();
        // An index out of range appends instead: with 3 children, index -1 or 7 becomes 3.
        if(index<0 || index>n) index=n;
        childs.insertElementAt(node,index);
        node.parent=this;
    }

    public synchronized void remove(TreeNode node)
    {
        // Only the node's current parent removes it; for any other node the call does nothing.
        if(node.parent==this)
        {
            childs.removeElement(node);
            node.parent=null;
        }
    }

    public synchronized TreeNode childAt(int index)
    {
        // An index outside 0..count-1 gives null instead of throwing.
        if(index>=0 && index<getChildCount()) return (TreeNode)childs.elementAt(index);
        return null;
    }

    public synchronized int indexOf(TreeNode node)
    {
        return (childs!=null ? childs.indexOf(node) : -1);
    }
}
