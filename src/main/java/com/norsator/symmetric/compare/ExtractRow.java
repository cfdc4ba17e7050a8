/*
 * Turns every row of one side's table in a compare request into a staged CSV record holding a tag,
 * a checksum and the primary key values, then sorts that file by key with an external sorter. Each
 * record is either "cs" with a checksum of all normalized column values, or "if" with "0" when the
 * row's key appears among pending batch data or unrouted data for the table's capture channel. The
 * in-flight key set is built first and is matched by joining key values with "|" in both extract
 * and addToInflight. After sorting, stats records are appended, and timings and counts are stored
 * on the status for the source or target side.
 */
package com.norsator.symmetric.compare;

import com.github.davidmoten.bigsorter.Sorter;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.service.impl.CompareServiceSqlMap;
import com.norsator.symmetric.util.CsvLineSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Checksum;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.DataGap;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractRow extends AbstractCompare {
    
    final protected Logger log = LoggerFactory.getLogger(ExtractRow.class);
    /**
     * Named SQL used by extractInflight, built in the constructor from the engine's platform and
     * table prefix.
     */
    protected ISqlMap sqlMap;
    
    public ExtractRow(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        sqlMap = new CompareServiceSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
    }

    /**
     * Order matters: the in-flight keys are collected before the row cursor opens, the unsorted
     * file is fully written and closed before sorting, the status is updated before writeStats
     * reads it, and the unsorted file is deleted only after the sorted file is marked DONE.
     * Returns the number of records written, including in-flight rows.
     */
    public long extract(CompareTableStatus status, boolean isSource, ProcessInfo processInfo) {
        processInfo.setStatus(ProcessInfo.ProcessStatus.QUERYING);
        Table table = getTable(status, isSource);
        // Stays null when the request does not use in-flight data, which turns off the per-row key
        // lookup below.
        Set<String> inflightPks = null;
        
        if (status.getCompareRequest().isUseInflight()) {
            inflightPks = extractInflight(status, table, isSource);
        }
        
        IDatabasePlatform platform = engine.getTargetDialect().getTargetPlatform();
        
        DmlStatement st = platform.createDmlStatement(DmlStatement.DmlType.SELECT, 
                table.getCatalog(), table.getSchema(), table.getName(), null, table.getColumns(), null, null);
        StringBuilder sql = new StringBuilder(st.getSql());
        // Replaces the last six characters of the generated SELECT with the alias t and a where
        // keyword, so the condition from getInitialLoadSelect can follow directly.
        sql.replace(sql.length()-6, sql.length(), "t where ");

        sql.append(getInitialLoadSelect(status, isSource, table));

        log.info("Querying row extract for compare request {} for table {}: {}", 
                status.getNodeCompareIdStep(), table.getName(), sql);

        ISqlReadCursor<Row> cursor = platform.getSqlTemplate().queryForCursor(sql.toString(),
                new RowMapper());

        String[] pks = table.getPrimaryKeyColumnNames();
        String[] names = table.getColumnNames();
        
        IStagedResource resourceUnsorted = createResource(status, "row-unsorted");
        // A single checksum object is reused for every row and reset after each value is read.
        Checksum checksumAlgo = getChecksumAlgo(status.getCompareRequest());
        long ts = System.currentTimeMillis();
        long extractTs = ts;
        long checksumMillis = 0;
        long count = 0;
        // These scales feed getString so that values are normalized before checksumming, for
        // example by rounding decimals or truncating timestamp precision.
        int decimalScale = status.getCompareRequest().getDecimalScale();
        int timestampScale = status.getCompareRequest().getTimestampScale();
        int realScale = status.getCompareRequest().getRealScale();
        
        processInfo.setStatus(ProcessInfo.ProcessStatus.EXTRACTING);
        
        try (CsvWriter writer = new CsvWriter(resourceUnsorted.getOutputStream(), ',', Charset.defaultCharset())) {
            Row row = null;
            while ((row=cursor.next()) != null) {
                boolean isInflight = false;
                if (inflightPks != null) {
                    // Builds the same key format as addToInflight, with each value followed by
                    // "|", so keys 7 and "A" give "7|A|"; any change to one format must be made in
                    // the other.
                    StringBuilder pkString = new StringBuilder();
                    for (String pk : pks) {
                        pkString.append(row.getString(pk));
                        pkString.append("|");
                    }
                    isInflight = inflightPks.contains(pkString.toString());
                }

                if (isInflight) {
                    // "0" fills the checksum column so that every record keeps the layout tag,
                    // checksum, then key values starting at index 2.
                    writer.write("if");
                    writer.write("0");
                } else {
                    writer.write("cs");
                    
                    // Only the time spent normalizing and checksumming is added to checksumMillis,
                    // which is later subtracted from the extract time.
                    long checksumTs = System.currentTimeMillis();
                    for (String name : names) {
                        String value = getString(row, name, decimalScale, timestampScale, realScale);
                        updateChecksum(checksumAlgo, value);
                    }
                    checksumMillis += (System.currentTimeMillis() - checksumTs);
                    
                    // The checksum covers every column in table order, but only key values are
                    // written out, so the value is read before the reset for the next row.
                    writer.write(String.valueOf(checksumAlgo.getValue()));
                    checksumAlgo.reset();
                }
                for (String pk : pks) {
                    writer.write(row.getString(pk));
                }
                writer.endRecord();
                count++;
                processInfo.incrementCurrentDataCount();
                checkInterrupted();
                // Roughly once a minute, the cluster lock named "Compare" is refreshed and
                // progress is logged; extractTs is reset so the next refresh comes a minute later.
                if (System.currentTimeMillis() - extractTs > 60000) {
                    engine.getClusterService().refreshLock("Compare");
                    log.info("Extracting rows for compare request {} for table {} for {} seconds and {} rows", 
                            status.getNodeCompareIdStep(), isSource ? status.getSourceTableName() : status.getTargetTableName(), 
                            (System.currentTimeMillis()-ts)/1000, count);                    
                    extractTs = System.currentTimeMillis();
                }
            }
        } catch (IOException ex) {
            throw new IoException(ex);
        } finally {
            // The cursor is closed even when writing fails or checkInterrupted throws.
            cursor.close();
        }
        resourceUnsorted.setState(IStagedResource.State.DONE);
        
        // Extract time is the wall time minus checksum time, so the two figures do not overlap.
        long extractMillis = System.currentTimeMillis() - ts - checksumMillis;        
        ts = System.currentTimeMillis();
        
        IStagedResource resourceRowChecksum = createResource(status, "row");
        
        checkInterrupted();
        // Sorts on disk by the values from index 2 on, which are the key columns after the tag and
        // checksum, so ExtractRowFiltered can walk rows in key order.
        Sorter.serializer(new CsvLineSerializer())
                .comparator(new ArrayComparator(2))
                .input(resourceUnsorted.getFile())
                .output(resourceRowChecksum.getFile())
                .sort();     
        // Size is measured after sorting, so it excludes the stats records appended below.
        long extractSize = resourceRowChecksum.getSize();
        long sortMillis = System.currentTimeMillis() - ts;
        
        if (isSource) {
            status.setSourceRowCount(count);
            status.setSourceRowExtractMillis(extractMillis);
            status.setSourceRowExtractSize(extractSize);
            status.setSourceRowChecksumMillis(checksumMillis);
            status.setSourceRowSortMillis(sortMillis);
        } else {
            status.setTargetRowCount(count);
            status.setTargetRowExtractMillis(extractMillis);
            status.setTargetRowExtractSize(extractSize);
            status.setTargetRowChecksumMillis(checksumMillis);
            status.setTargetRowSortMillis(sortMillis);
        }
        
        checkInterrupted();
        writeStats(resourceRowChecksum, status, isSource);
        resourceRowChecksum.setState(IStagedResource.State.DONE);        
        resourceUnsorted.delete();
        
        log.info("Extracted {} rows for compare request {} for table {} in {} seconds", 
                count, status.getNodeCompareIdStep(), table.getName(), extractMillis/1000);
        
        return count;

    }
    
    /**
     * Normalizes a column value into the text that is checksummed. Strings are trimmed.
     * BigDecimals are rounded HALF_UP only when decimalScale is positive, so 1.005 at scale 2
     * gives "1.01", and toPlainString avoids exponent notation. Byte arrays become hex. Booleans
     * become "1" or "0". A null value returns null.
     */
    protected String getString(Row row, String columnName, int decimalScale, 
            int timestampScale, int realScale) {
        Object obj = row.get(columnName);
        if (obj != null) {
            if (obj instanceof String) {
                return ((String)obj).trim();
            } else if (obj instanceof BigDecimal) {
                BigDecimal b = (BigDecimal) obj;
                if (decimalScale > 0) {
                    b = b.setScale(decimalScale, RoundingMode.HALF_UP);
                }
                return b.toPlainString();
            } else if (obj instanceof Timestamp || obj instanceof LocalDateTime) {
                // A LocalDateTime is converted to a Timestamp so both types go through the same
                // rounding and the same toString format.
                Timestamp ts;
                if (obj instanceof LocalDateTime) {
                    ts = Timestamp.valueOf((LocalDateTime) obj);
                } else {
                    ts = (Timestamp) obj;
                }
                // Rounds nanoseconds to timestampScale digits. For example, scale 3 with nanos
                // 123456789 divides by 10^6 to get 123.456789, rounds to 123 and gives 123000000.
                // Scales of 9 and above, or negative scales, leave the value as it is.
                if (timestampScale >= 0 && timestampScale < 9) {
                    double pow = Math.pow(10d,  (double) (9 - timestampScale));
                    int nanos = (int) (Math.round(ts.getNanos() / pow) * pow);                    
                    // When rounding reaches a full second, as 999600000 at scale 3 becomes
                    // 1000000000, nanos are set to 0 and one second is added, because setNanos
                    // rejects that value.
                    if (nanos <  1000000000) {
                        // This call changes the Timestamp object that the row returned, not a copy
                        // of it.
                        ts.setNanos(nanos);
                    } else {
                        ts.setNanos(0);
                        ts.setTime(ts.getTime()+1000);
                    }
                }
                return ts.toString();
            } else if (obj instanceof byte[]) {
                return Hex.encodeHexString((byte[]) obj); 
            } else if ((obj instanceof Float || obj instanceof Double) && realScale > 1) {
                DecimalFormat df = new DecimalFormat("#."+StringUtils.repeat("#", realScale-1)+"E0");
                return df.format(obj); 
            } else if (obj instanceof Boolean) {
                return (boolean) obj ? "1" : "0";
            } else {
                return obj.toString();
            }
        }
        return null;
    }
    
    /**
     * Writes two records after the sorted rows through the stream opened with true:
     * "stats_columns" followed by seven field names, then "stats" followed by the matching seven
     * values in the same order. The first write starts each record and writeRecord completes it.
     * The resource is closed even on failure.
     */
    protected void writeStats(IStagedResource resourceRowChecksum, CompareTableStatus status, boolean isSource) {
        try (CsvWriter writer = new CsvWriter(resourceRowChecksum.getOutputStream(true), ',', Charset.defaultCharset())) {
            writer.write("stats_columns");
            if (isSource) {
                writer.writeRecord(new String[] {"sourceRowCount", "sourceRowExtractMillis", 
                        "sourceRowChecksumMillis", "sourceRowExtractSize", "sourceRowSortMillis",
                        "sourceInflightCount", "sourceInflightMillis"});
            } else {
                writer.writeRecord(new String[] {"targetRowCount", "targetRowExtractMillis", 
                        "targetRowChecksumMillis", "targetRowExtractSize", "targetRowSortMillis",
                        "targetInflightCount", "targetInflightMillis"});                
            }
            writer.write("stats");
            if (isSource) {
                writer.writeRecord(new String[] {String.valueOf(status.getSourceRowCount()),
                        String.valueOf(status.getSourceRowExtractMillis()),
                        String.valueOf(status.getSourceRowChecksumMillis()),
                        String.valueOf(status.getSourceRowExtractSize()),
                        String.valueOf(status.getSourceRowSortMillis()),
                        String.valueOf(status.getSourceInflightCount()),
                        String.valueOf(status.getSourceInflightMillis())});                
            } else {
                writer.writeRecord(new String[] {String.valueOf(status.getTargetRowCount()),
                        String.valueOf(status.getTargetRowExtractMillis()),
                        String.valueOf(status.getTargetRowChecksumMillis()),
                        String.valueOf(status.getTargetRowExtractSize()),
                        String.valueOf(status.getTargetRowSortMillis()),
                        String.valueOf(status.getTargetInflightCount()),
                        String.valueOf(status.getTargetInflightMillis())});                
            }
        } catch (IOException ex) {
            throw new IoException(ex);
        } finally {
            resourceRowChecksum.close();
        }
    }
    
    /**
     * Collects the joined key strings of this table's rows that still sit in batches waiting for
     * the other node, or in data not yet routed. When no capture channel is found, it returns an
     * empty set without setting the in-flight stats, so extract still checks each row but finds no
     * match.
     */
    protected Set<String> extractInflight(CompareTableStatus tableStatus, Table table, boolean isSource) {
        long ts = System.currentTimeMillis();
        Set<String> inflightPks = new HashSet<String>();
        String channelId = getCaptureChannelForTable(tableStatus, table, isSource);
        
        if (channelId != null) {

            log.info("Querying inflight data for compare request {} for table {}", 
                    tableStatus.getNodeCompareIdStep(), table.getName());
            
            // The limit from compare.max.inflight.count, default 10000, is passed to the row
            // mapper shared by both queries below.
            int maxCount = engine.getParameterService().getInt("compare.max.inflight.count", 10000);
            CsvDataRowMapper mapper = new CsvDataRowMapper(table.getName(), maxCount);                    
            IDatabasePlatform platform = engine.getDatabasePlatform();

            // On the source side the batches checked are those for the target node, and on the
            // target side those for the source node. Both the batch lookup and the data-id lookup
            // must return a positive id, or the batch query is skipped.
            long minBatchId = engine.getSqlTemplate().queryForLong(
                    sqlMap.getSql("inflightMinBatchId"),
                    (isSource ? tableStatus.getTargetNodeId() : tableStatus.getSourceNodeId()), channelId);

            if (minBatchId > 0) {
                long minDataId = engine.getSqlTemplate().queryForLong(
                        sqlMap.getSql("inflightMinDataId"),
                        minBatchId);

                if (minDataId > 0) {
                    List<CsvData> datas = engine.getSqlTemplate().query(
                            sqlMap.getSql("inflightData"), 
                            mapper,
                            new Object[] {minDataId, isSource ? tableStatus.getSourceTableName() : tableStatus.getTargetTableName()}, new int[]{
                                    engine.getSymmetricDialect().getSqlTypeForIds(), Types.VARCHAR});
                    log.info("Found {} inflight data in batches for table {}", datas.size(), table.getName());
                    addToInflight(inflightPks, datas, table);
                }
            }

            // Unrouted data is searched from the start id of the first data gap in the router
            // service's list. This runs whether or not batch data was found.
            List<DataGap> gaps = engine.getRouterService().getDataGaps();
            if (gaps != null && gaps.size() > 0) {
                long minStartId = gaps.get(0).getStartId();
                String selectDataUnroutedKey = "selectDataUnrouted";
                // Platforms that support deleting with EXISTS use the query variant whose name
                // ends in "NotExists".
                if (platform.getDdlBuilder().getDatabaseInfo().canDeleteUsingExists()) {
                    selectDataUnroutedKey += "NotExists";
                }
                List<CsvData> datas = engine.getSqlTemplate().query(
                        sqlMap.getSql(selectDataUnroutedKey),
                        mapper,
                        new Object[] {table.getName(),
                        minStartId},
                        new int[]{Types.VARCHAR, engine.getSymmetricDialect().getSqlTypeForIds()});
                log.info("Found {} unrouted data for table {}", datas.size(), table.getName());
                addToInflight(inflightPks, datas, table);
            }
            
            if (isSource) {
                tableStatus.setSourceInflightMillis(System.currentTimeMillis() - ts);
                tableStatus.setSourceInflightCount(inflightPks.size());
            } else {
                tableStatus.setTargetInflightMillis(System.currentTimeMillis() - ts);
                tableStatus.setTargetInflightCount(inflightPks.size());
            }
        }
        
        return inflightPks;
    }
    
    /**
     * Finds the channel that captures changes for the table. On the source side it looks up the
     * trigger router by the request's trigger and router ids. On the target side it goes from the
     * target table's trigger history to the source node group's trigger routers, keyed by trigger
     * history id. Any failed lookup yields null.
     */
    protected String getCaptureChannelForTable(CompareTableStatus tableStatus, Table table, boolean isSource) {
        TriggerRouter triggerRouter = null;
        String channelId = null;

        if (isSource) {
            triggerRouter = engine.getTriggerRouterService().findTriggerRouterById(
                    tableStatus.getCompareRequest().getTriggerId(), tableStatus.getCompareRequest().getRouterId(), false);
        } else {
            TriggerHistory triggerHist = engine.getTriggerRouterService().findTriggerHistory(
                    tableStatus.getTargetCatalogName(), tableStatus.getTargetSchemaName(),
                    tableStatus.getTargetTableName());
            if (triggerHist != null) {
                Node sourceNode = engine.getNodeService().findNode(tableStatus.getSourceNodeId());
                if (sourceNode != null) {
                    Map<Integer, TriggerRouter> map = engine.getTriggerRouterService()
                            .getTriggerRoutersByTriggerHist(sourceNode.getNodeGroupId(), false);
                    triggerRouter = map.get(triggerHist.getTriggerHistoryId());
                }
            }
        }
        if (triggerRouter != null) {
            channelId = triggerRouter.getTrigger().getChannelId();
        }
        return channelId;
    }

    /**
     * Adds one joined key string per data item. Keys come from the parsed PK_DATA. If that is
     * null, they come from the first N values of ROW_DATA, where N is the number of key columns,
     * but only if ROW_DATA has at least N values. Items with neither are skipped.
     */
    protected void addToInflight(Set<String> inflightPks, List<CsvData> datas, Table table) {
        IDatabasePlatform platform = engine.getDatabasePlatform();
        BinaryEncoding encoding = engine.getSymmetricDialect().getBinaryEncoding();
        Column pkColumns[] = table.getPrimaryKeyColumns();
        for (CsvData data : datas) {
            String[] pkData = data.getParsedData(CsvData.PK_DATA);
            if (pkData == null) {
                String[] rowData = data.getParsedData(CsvData.ROW_DATA);
                if (rowData != null && rowData.length >= pkColumns.length) {
                    pkData = ArrayUtils.subarray(data.getParsedData(CsvData.ROW_DATA), 0, pkColumns.length);
                }
            }
            if (pkData != null) {
                // Parsed text is converted to typed values for the key columns, so the strings
                // built below come from the same kinds of objects that the row cursor returns.
                Object values[] = platform.getObjectValues(encoding, pkData, pkColumns);
                StringBuilder pkString = new StringBuilder();
                for (Object value : values) {
                    pkString.append(getString(value));
                    pkString.append("|");
                }
                inflightPks.add(pkString.toString());
            }
        }
    }
    
    /**
     * A lighter conversion than the row version: no trimming and no rounding of decimals or
     * timestamps. Only BigDecimal, byte arrays and other objects are handled apart from strings.
     */
    protected String getString(Object obj) {
        if (obj != null) {
            if (obj instanceof String) {
                return (String) obj;
            } else if (obj instanceof BigDecimal) {
                return ((BigDecimal) obj).toPlainString();
            } else if (obj instanceof byte[]) {
                return Hex.encodeHexString((byte[]) obj);
            } else {
                return obj.toString();
            }
        }
        return null;
    }
}
