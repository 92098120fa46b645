/*
 * Immutable pair of a name and an enabled state; only code in this package can create one.
 */
package com.fsn.cauly.blackdragoncore.utils;

public final class NamedFlag
{
  private final boolean enabled;
  private final String name;
  
  NamedFlag(String name, boolean enabled)
  {
    this.name = name;
    this.enabled = enabled;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public boolean isEnabled()
  {
    return this.enabled;
  }
}
