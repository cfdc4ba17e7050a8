package com.norsator.symmetric.console.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;

public interface IMetaDataService extends IExtensionPoint {

  /**
   * Same refresh as refreshMetaData, but off the calling thread; forceRefresh is passed through
   * unchanged.
   */
  void refreshMetaDataInBackground(boolean forceRefresh);

  /**
   * Same as refreshMetaDataInBackground(boolean), with the engines of this JVM given by the caller.
   */
  void refreshMetaDataInBackground(Set<? extends ISymmetricEngine> engines, boolean forceRefresh);

  void refreshLocalTables(ISymmetricEngine engine, String catalog, Set<String> addedTables,
      String tableName, String eventType, String sql);

  void refreshMetaData(boolean forceRefresh);

  void refreshLocalMetaData();

  /**
   * Reads the tables of each given engine's own node group from that engine's database.
   */
  void refreshLocalMetaData(Set<? extends ISymmetricEngine> engines);
  
  public Map<String, Map<String, List<String>>> getTables(String defaultCatalog);
  
  public String getDefaultSchema(String catalog);

  public String getDefaultCatalog(String schema);

  /**
   * Callers can check this before reading tables for a catalog.
   */
  public boolean isReady(String catalog);

}
