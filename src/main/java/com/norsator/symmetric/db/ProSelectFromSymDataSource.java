/*
 * Extends the outgoing-batch data source in two ways. It chooses the table-read source by target
 * platform, and it lets ProExtractDataReader redirect the current target table. At each batch the
 * reader passes its data context through setDataContext, and isSingleLocalTarget reads that
 * context when building bulk copy sources. The reader calls setTargetTableFromTriggerHist and
 * setTargetTable as it switches between queued group rows and captured rows.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.db.bulk.AseBcpSelectFromSource;
import com.norsator.symmetric.db.bulk.MsSqlBcpSelectFromSource;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.mongo.MongoSelectFromSource;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.ase.AseDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.SelectFromSymDataSource;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableSource;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public class ProSelectFromSymDataSource extends SelectFromSymDataSource {
    
    protected DataContext dataContext;

    public ProSelectFromSymDataSource(ISymmetricEngine engine,
            OutgoingBatch outgoingBatch, Node sourceNode, Node targetNode,
            ProcessInfo processInfo, boolean containsBigLob) {
        super(engine, outgoingBatch, sourceNode, targetNode, processInfo, containsBigLob);
    }

    @Override
    protected SelectFromTableSource createSelectFromTableSource(SelectFromTableEvent event) {
        IDatabasePlatform platform = engine.getTargetDialect().getTargetPlatform();
        if (platform instanceof MongoPlatform) {
            MongoPlatform mongoPlatform = (MongoPlatform) engine.getTargetDialect().getTargetPlatform();
            return new MongoSelectFromSource(engine, outgoingBatch, batch, event, mongoPlatform);
        } else if (platform instanceof MsSql2000DatabasePlatform && 
                parameterService.is("mssql.bulk.extract.use.bcp")) {
            return new MsSqlBcpSelectFromSource(engine, outgoingBatch, batch, event, isSingleLocalTarget());
        } else if (platform instanceof AseDatabasePlatform && 
                parameterService.is("ase.bulk.extract.use.bcp")) {
            return new AseBcpSelectFromSource(engine, outgoingBatch, batch, event, isSingleLocalTarget());
        } else {
            return super.createSelectFromTableSource(event);
        }        
    }

    protected boolean isSingleLocalTarget() {
        // Defaults to false when no context has been set or the context has no value for this key.
        Boolean isSingleLocalTarget = null;
        if (this.dataContext != null) {
            isSingleLocalTarget = (Boolean) this.dataContext.get("isSingleLocalTarget");
        }
        return isSingleLocalTarget != null ? isSingleLocalTarget : false;                    
    }    
    
    public void setTargetTableFromTriggerHist(TriggerHistory triggerHistory) {
        // Without a trigger router for this history id, the target table is left unchanged.
        TriggerRouter triggerRouter = triggerRoutersByTriggerHist.get(triggerHistory.getTriggerHistoryId());
        if (triggerRouter != null) {
            targetTable = this.columnsAccordingToTriggerHistory.lookup(triggerRouter.getRouterId(), triggerHistory, true, false, false, true);
        }
    }
    
    public void setTargetTable(Table targetTable) {
        this.targetTable = targetTable;
    }
    
    public void setDataContext(DataContext dataContext) {
        this.dataContext = dataContext;
    }


}
