// Stand-in for the host engine's router service: the engine's own router types that the console names (each sends a
// change to every candidate node here) and the data routers that the extension service holds, the batch
// algorithms, the data gaps and the count of data not yet in a batch.
package org.norsator.symmetric.service.impl;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.DataGap;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.JavaDataRouter;
import org.norsator.symmetric.service.IRouterService;

public class RouterService extends AbstractService implements IRouterService {

    public RouterService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public Map<String, IDataRouter> getRouters() {
        Map<String, IDataRouter> routers = new LinkedHashMap<String, IDataRouter>();
        for (String type : new String[] { "default", "column", "bsh", "subselect", "lookuptable", "audit", "csv", "tps", "dbf" }) {
            routers.put(type, new JavaDataRouter());
        }
        for (IDataRouter router : engine.getExtensionService().getExtensionPointList(IDataRouter.class)) {
            routers.put(router.getClass().getSimpleName(), router);
        }
        return routers;
    }

    @Override
    public Set<String> getAvailableBatchAlgorithms() {
        Set<String> set = new LinkedHashSet<String>();
        set.add("default");
        set.add("nontransactional");
        set.add("transactional");
        return set;
    }

    @Override
    public List<DataGap> getDataGaps() {
        return EngineTables.DATA_GAP.select(sql(), prefix(), "order by start_id");
    }

    @Override
    public long getUnroutedDataCount() {
        return sql().queryForLong("select count(*) from " + EngineTables.DATA.tableName(prefix()) + " d where not exists"
                + " (select 1 from " + EngineTables.DATA_EVENT.tableName(prefix()) + " e where e.data_id = d.data_id)");
    }
}
