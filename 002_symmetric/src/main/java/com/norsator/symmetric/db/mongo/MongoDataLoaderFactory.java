/*
 * Registers the "mongo_bulk" loader type and hands out a MongoBulkWriter for platforms whose name
 * is "mongo".
 */
package com.norsator.symmetric.db.mongo;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
 
    protected final Logger log = LoggerFactory.getLogger(getClass());
     
    protected ISymmetricEngine engine;

    public MongoDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
    }
    
    public String getTypeName() {
        return "mongo_bulk";
    }
    
    
    /**
     * Builds the writer from the dialect's SymmetricDS platform, target platform and table prefix;
     * the target platform must be a MongoDatabasePlatform, because the writer's constructor casts
     * it to that type.
     */
    public IDataWriter getDataWriter(String sourceNodeId, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        
        return new MongoBulkWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform() , symmetricDialect.getTablePrefix());

    }
    
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Matches the name that MongoDatabasePlatform.getName returns; a platform with a null name
        // gives false.
        return "mongo".equals(platform.getName());
    }

}
