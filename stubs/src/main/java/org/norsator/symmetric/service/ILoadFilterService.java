// Stand-in for the host engine's load filter service: the load filters of the engine's load filter table.
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.service.impl.LoadFilterService.LoadFilterNodeGroupLink;

public interface ILoadFilterService {

    List<LoadFilterNodeGroupLink> getLoadFilterNodeGroupLinks();

    void saveLoadFilter(LoadFilterNodeGroupLink loadFilter);

    void saveLoadFilterAsCopy(LoadFilterNodeGroupLink loadFilter);

    void renameLoadFilter(String oldId, LoadFilterNodeGroupLink loadFilter);

    void deleteLoadFilter(String loadFilterId);
}
