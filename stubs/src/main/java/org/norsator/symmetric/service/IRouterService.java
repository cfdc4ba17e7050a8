// Stand-in for the host engine's router service: the routers and batch algorithms it knows, data gaps and unrouted data.
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.model.DataGap;
import org.norsator.symmetric.route.IDataRouter;

public interface IRouterService {

    Map<String, IDataRouter> getRouters();

    Set<String> getAvailableBatchAlgorithms();

    List<DataGap> getDataGaps();

    long getUnroutedDataCount();
}
