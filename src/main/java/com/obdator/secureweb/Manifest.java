/*
 * Defines the name string of the application's provider access permission.
 */
package com.obdator.secureweb;

public final class Manifest {
  public static final class permission {
    public static final String PROVIDER_ACCESS_PERMISSION = "com.obdator.secureweb.permission.PROVIDER_ACCESS_PERMISSION";
  }
}
