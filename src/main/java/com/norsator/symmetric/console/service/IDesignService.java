/*
 * Extension point for design diagrams and their groups: find every diagram or one by component and
 * id, update a diagram or a group, list a diagram's groups, and clear all diagrams.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.ui.screen.design.DesignDiagram;
import com.norsator.symmetric.console.ui.screen.design.DiagramGroup;

import java.util.List;

import org.norsator.extension.IExtensionPoint;

public interface IDesignService extends IExtensionPoint {

  List<DesignDiagram> findDesignDiagrams();

  DesignDiagram findDesignDiagramByID(String component, String diagramId);

  void updateDesignDigram(DesignDiagram diagram);

  List<DiagramGroup> findDiagramGroups(DesignDiagram diagram);

  void updateDiagramGroup(DiagramGroup group);

  void clearDiagrams();

}
