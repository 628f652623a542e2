package com.syretec.jj;

/**
 * Contact address shown to administrators, e.g. where to ask for plugins of other site versions.
 */
public class SupportContact
{
  public static final String EMAIL = "support@studio.example";
}
