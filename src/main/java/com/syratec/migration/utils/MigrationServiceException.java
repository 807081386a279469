/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package com.syratec.migration.utils;

public class MigrationServiceException extends Exception {
  private static final long serialVersionUID = -320354315072316824L;

  public MigrationServiceException(final String message) {
    super(message);
  }

}
