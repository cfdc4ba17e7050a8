/*
 * Produces a per-table summary for one side of a table comparison and stores it as a staged
 * resource of type "table". When the request asks for a table checksum, it reuses or first creates
 * the row-level extract, then folds every "cs" value from that extract into one checksum.
 * Otherwise it runs a count query and uses the row count as the checksum. Either way, the count
 * and timing figures on the status are written out together with the checksum. For the target
 * side, getTable first applies any load-time transform, so the status carries the resolved target
 * catalog, schema and table names that the summary records.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.Checksum;

import org.norsator.db.model.Table;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.util.SymmetricUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractTable extends AbstractCompare {
    
    final protected Logger log = LoggerFactory.getLogger(ExtractTable.class);
    
    /**
     * Row-level extractor created once per instance; extract calls it only when no completed row
     * resource is available.
     */
    protected ExtractRow compareExtractRow;

    public ExtractTable(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.compareExtractRow = new ExtractRow(engine, compareService);

    }

    public void extract(CompareTableStatus status, boolean isSource, ProcessInfo processInfo) {
        long count = 0;
        long countMillis = 0;
        long checksum = 0;
        long checksumMillis = 0;
        // Resolved before either branch runs, because for the target side it sets the status
        // target names that are logged and written below.
        Table table = getTable(status, isSource);
        if (status.getCompareRequest().isUseTableChecksum()) {
            IStagedResource resourceRow = findResource(status, "row");
            // The row extract is rerun when the resource is absent, has no file, or was left in a
            // state other than DONE. The lookup is then repeated to pick up the newly written
            // resource.
            if (resourceRow == null || !resourceRow.exists()
                    || resourceRow.getState() != IStagedResource.State.DONE) {
                compareExtractRow.extract(status, isSource, processInfo);
                resourceRow = findResource(status, "row");
            }

            processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);
            log.info("Calculating checksum for compare request {} for table {}", 
                    status.getNodeCompareIdStep(), 
                    isSource ? 
                            status.getSourceTableName() : 
                            status.getTargetTableName());

            // Only the checksum pass over the row resource is timed here, and it is stored as the
            // table checksum time for this side.
            final long ts = System.currentTimeMillis();
            checksum = getChecksum(status, resourceRow);
            checksumMillis = System.currentTimeMillis() - ts;
            if (isSource) {
                status.setSourceTableChecksumMillis(checksumMillis);
            } else {
                status.setTargetTableChecksumMillis(checksumMillis);
            }
        } else {
            processInfo.setStatus(ProcessInfo.ProcessStatus.QUERYING);
            ISymmetricDialect dialect = engine.getTargetDialect();
            boolean useQuote = engine.getParameterService()
                    .is("db.delimited.identifier.mode");
            // A null quote leaves the table name undelimited; the platform's delimiter token is
            // used only when the delimited identifier parameter is on.
            String quote = useQuote ? 
                    dialect.getPlatform().getDatabaseInfo().getDelimiterToken() 
                    : null;
            // The condition from getInitialLoadSelect is appended after "where" and the alias t,
            // so it must be a complete boolean expression.
            String sql = "select count(*) from " + 
                    table.getFullyQualifiedTableName(quote) + " t where " +
                    getInitialLoadSelect(status, isSource, table);
            
            log.info("Querying row count for compare request {} for table {}: {}",
                    new Object[]{status.getNodeCompareIdStep(), table.getName(), sql});
            
            final long ts = System.currentTimeMillis();
            checksum = dialect.getPlatform().getSqlTemplateDirty()
                    .queryForLong(sql);
            countMillis = System.currentTimeMillis() - ts;
            
            // In this branch the row count doubles as the checksum, so the "cs" value written
            // below is the count; for example, 1500 rows gives cs 1500.
            count = checksum;
            
            if (isSource) {
                status.setSourceRowCount(count);
                status.setSourceRowCountMillis(countMillis);
            } else {
                status.setTargetRowCount(count);
                status.setTargetRowCountMillis(countMillis);
            }
        }

        /*
         * Store the stats and the checksum in a resource of file type "table"
         */
        IStagedResource resourceTableChecksum = createResource(status, "table");
        // Each record starts with a label token. "stats_columns" is followed by header names,
        // "stats" by values in the same order, and "cs" by the checksum. The target variant adds
        // three name columns. The file uses the platform default charset.
        try (CsvWriter writer = new CsvWriter(resourceTableChecksum.getOutputStream(), ',',
                Charset.defaultCharset())) {
            writer.write("stats_columns");
            if (isSource) {
                writer.writeRecord(new String[] { "sourceRowCount", "sourceRowCountMillis",
                        "sourceRowExtractMillis", "sourceRowChecksumMillis", "sourceRowExtractSize", 
                        "sourceRowSortMillis"});
            } else {
                writer.writeRecord(new String[] { "targetRowCount", "targetRowCountMillis",
                        "targetRowExtractMillis", "targetRowChecksumMillis", "targetRowExtractSize", 
                        "targetRowSortMillis", "targetCatalogName", "targetSchemaName", "targetTableName" });
            }

            // Values come from the status rather than local variables, so timings not set in this
            // call, such as extract and sort millis, are whatever earlier steps stored there.
            writer.write("stats");
            if (isSource) {
                writer.writeRecord(new String[] { String.valueOf(status.getSourceRowCount()),
                        String.valueOf(status.getSourceRowCountMillis()),
                        String.valueOf(status.getSourceRowExtractMillis()),
                        String.valueOf(status.getSourceRowChecksumMillis()),
                        String.valueOf(status.getSourceRowExtractSize()),
                        String.valueOf(status.getSourceRowSortMillis()) });
            } else {
                writer.writeRecord(new String[] { String.valueOf(status.getTargetRowCount()),
                        String.valueOf(status.getTargetRowCountMillis()),
                        String.valueOf(status.getTargetRowExtractMillis()),
                        String.valueOf(status.getTargetRowChecksumMillis()),
                        String.valueOf(status.getTargetRowExtractSize()),
                        String.valueOf(status.getTargetRowSortMillis()),
                        status.getTargetCatalogName(),
                        status.getTargetSchemaName(),
                        status.getTargetTableName()});
            }

            // These fields go into an open record that endRecord then terminates, giving a final
            // line of the form cs,<checksum>.
            writer.write("cs");
            writer.write(String.valueOf(checksum));

            writer.endRecord();
        } catch (IOException ex) {
            throw new IoException(ex);
        }
        // Reached only after the writer closes without error, so a failed write never leaves a
        // DONE table resource.
        resourceTableChecksum.setState(IStagedResource.State.DONE);
    }

    /**
     * Reads the row extract record by record and feeds the second field of each record labeled
     * "cs" into the algorithm chosen by the request. Other records, and "cs" records with no
     * second field, are skipped. An extract with no "cs" records yields the algorithm's initial
     * value.
     */
    protected long getChecksum(CompareTableStatus status, IStagedResource resourceRow) {
        long checksum = 0;
        Checksum checksumAlgo = getChecksumAlgo(status.getCompareRequest());
        try (CsvReader reader = CsvUtils.getCsvReaderDquote(
                new InputStreamReader(resourceRow.getInputStream()))) {
            while (reader.readRecord()) {
                String[] tokens = reader.getValues();
                if (tokens[0].equals("cs") && tokens.length > 1) {
                    updateChecksum(checksumAlgo, tokens[1]);
                }
            }
            checksum = checksumAlgo.getValue();
        } catch (IOException ex) {
            throw new IoException(ex);
        } finally {
            // The row resource is closed even when reading fails; an IOException is rethrown as
            // the unchecked IoException.
            resourceRow.close();
        }
        return checksum;
    }
    
    @Override
	protected Table getTable(CompareTableStatus status, boolean isSource) {
			// For the target side, only the first transform found for the source table between the
			// two node groups is considered. It changes the target names only when it runs at
			// LOAD.
			if (!isSource) {
    		    Node sourceNode = findNode(status.getSourceNodeId(), status.getCompareRequest());
    		    Node targetNode = findNode(status.getTargetNodeId(), status.getCompareRequest());
    			List<TransformService.TransformTableNodeGroupLink> transforms = 
    				engine.getTransformService().findTransformsFor(
    						sourceNode.getNodeGroupId(), targetNode.getNodeGroupId(), status.getSourceTableName());
    			if (transforms != null && transforms.size() > 0) {
    				TransformService.TransformTableNodeGroupLink transform = transforms.get(0);
    				if (transform.getTransformPoint() == TransformPoint.LOAD) {
    					// Node variables in the transform's catalog, schema and table names are
    					// replaced using the source and target nodes.
    					status.setTargetCatalogName(SymmetricUtils.replaceNodeVariables(sourceNode, targetNode, transform.getTargetCatalogName()));
    					status.setTargetSchemaName(SymmetricUtils.replaceNodeVariables(sourceNode, targetNode, transform.getTargetSchemaName()));
    					status.setTargetTableName(SymmetricUtils.replaceNodeVariables(sourceNode, targetNode, transform.getTargetTableName()));
    				}
    			}
    		}
    		// The resolved table's names then overwrite the status, so the status holds what the
    		// lookup actually found.
    		Table table = super.getTable(status, isSource);
    		if (!isSource) {
    			status.setTargetCatalogName(table.getCatalog());
    			status.setTargetSchemaName(table.getSchema());
    			status.setTargetTableName(table.getName());
    		}
			return table;
    	}

}
