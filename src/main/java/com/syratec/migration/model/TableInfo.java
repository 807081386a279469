/*
 * Mutable record of a table name, a tenant-id field name and a list of referenced table names.
 */
package com.syratec.migration.model;

import java.util.ArrayList;
import java.util.List;

public class TableInfo {
  private String name;
  private String tenantIdFieldName;
  private List<String> referencedTables;

  public TableInfo(String name, String tenantIdFieldName) {
  	this.name = name;
  	this.tenantIdFieldName = tenantIdFieldName;
    // The list starts empty and modifiable, so callers can add to getReferencedTables() without
    // checking for null. setReferencedTables replaces the list and can also set it to null.
    this.referencedTables = new ArrayList<>();
  }

  public String getName() {
    return name;
  }

  public String getTenantIdFieldName() {
    return tenantIdFieldName;
  }

  public List<String> getReferencedTables() {
    return referencedTables;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public void setTenantIdFieldName(final String tenantIdFieldName) {
    this.tenantIdFieldName = tenantIdFieldName;
  }

  public void setReferencedTables(final List<String> referencedTables) {
    this.referencedTables = referencedTables;
  }
}
