package com.syratec.migration.utils;

/**
 * Class responsible for defining Service-wide constants.
 */
public final class Constants {

  /** SCC connectors group ID. **/
  public static final String CONNECTORS = "connectors";

  /** Connector name template. **/
  public static final String SCC_CONNECTOR = "scc-connector-%d";

  /** Tenant ID field in record key. **/
  public static final String TENANT_ID = "tenant_id";

  /** Exception parsing tokens. **/
  public static final String EXCEPTION = "Exception:";

  /** Query fields. **/
  public static final String INSERT = "INSERT INTO ";
  /**
   * Padded with a space on both sides so it can be joined straight between a table name and a
   * condition. INSERT has only a trailing space because it starts the statement.
   */
  public static final String WHERE = " WHERE ";

  /** Record nomenclature for updated entry. **/
  public static final String AFTER = "after";

  /** Record nomenclature for before updating entry. **/
  public static final String BEFORE = "before";

  /** Deployment field. **/
  public static final String SERVER_CLUSTER_ID = "server_cluster_id";

  /** Deployment field. **/
  public static final String DATA_CENTER_ID = "data_center_id";

  /** Max size of a status string. **/
  public static final int MAX_STATUS_STRING_SIZE = 127;

  /** Hidden constructor for static fields class. **/
  private Constants() { }

}
