package com.syratec.db.interfaces;

/**
 * Stand-in for the maker's datasource kinds (not available here).
 */
public enum DatasourceType {
  SCC_MAIN
}
