package com.syretec.javux.wings.item;

/**
 * A widget that holds items and hands itself to their editors (WingTable).
 */
public interface ItemOwner
{
}
