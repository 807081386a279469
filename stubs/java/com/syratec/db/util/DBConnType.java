package com.syratec.db.util;

/**
 * Stand-in for the maker's connection kinds (not available here); both reach the same database.
 */
public enum DBConnType {
  READ_CONN,
  WRITE_CONN
}
