// Stand-in for the host engine's grouplet service: grouplets, their node links and the trigger routers they apply to.
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.GroupletLink;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.model.TriggerRouterGrouplet;

public interface IGroupletService {

    List<Grouplet> getGrouplets(boolean refreshCache);

    void saveGrouplet(Grouplet grouplet);

    void saveGroupletAsCopy(Grouplet grouplet);

    void renameGrouplet(Grouplet oldGrouplet, Grouplet grouplet);

    void deleteGrouplet(Grouplet grouplet);

    void saveGroupletLink(Grouplet grouplet, GroupletLink link);

    void deleteGroupletLink(Grouplet grouplet, GroupletLink link);

    void saveTriggerRouterGrouplet(Grouplet grouplet, TriggerRouterGrouplet triggerRouterGrouplet);

    void deleteTriggerRouterGrouplet(Grouplet grouplet, TriggerRouterGrouplet triggerRouterGrouplet);

    void deleteTriggerRouterGroupletsFor(TriggerRouter triggerRouter);

    boolean isSourceEnabled(TriggerRouter triggerRouter);
}
