package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.sql.SQLException;

/**
 * Scans the incoming Redo and pulls out the XML entries. 
 * Alters incoming OracleLogRow to add the XML Blob as a field.
 */
public class XmlRedoProcessor {
    private DmlParser statementParser;
    private TableLoader ddlReader;
    
    public void setParsers(DmlParser statementParser, TableLoader ddlReader) {
        this.statementParser = statementParser;
        this.ddlReader = ddlReader;
    } 
    
    // If we believe there's an XML column, scan for the continuation rows.
    // This could look something like
    //      XML DOC BEGIN: update "PPRINT_DOC" set "XML_BLOB" =
    //      (XML_REDO := HEXTORAW('3C3F786D6C2076657273696F6E3D22312E302220656E636F64696E673D22555446382220696E...
    //      XML_REDO := HEXTORAW('3C2F696E666F3E3C2F6D656437613E0A3C2F72696176613E');)
    //      XML DOC END
    public boolean collectXmlRedo(LogRowReader minerResultSet, OracleLogRow oracleLogRow) throws SQLException{
        // Metadata is looked up as "schema.table". Missing metadata counts as no XML column.
        CollectionMetaData schema = ddlReader.getTable(oracleLogRow.getOwner() + "." + oracleLogRow.getTableName());        
        if (!hasXmlColumn(schema)){
            return false;
        }
        
        OracleLogRow mainWorkingRow = oracleLogRow;
        // This advances the reader past the main row. The first row that is not an XML DOC BEGIN
        // ends the loop and is not marked consumed.
        oracleLogRow = minerResultSet.nextRow();
        
        boolean hasXmlFlag = false;
        // Each XML DOC BEGIN is read through to its XML DOC END before the next row is checked, so
        // several blocks may follow one statement.
        while (oracleLogRow != null && oracleLogRow.isXmlDocBegin()) {
            hasXmlFlag = true;
            oracleLogRow.addToResultSet();
            readXmlPayload(minerResultSet, mainWorkingRow , oracleLogRow);
            oracleLogRow = minerResultSet.nextRow();
        }
        return hasXmlFlag;
    }
   
    /**
     * Checks whether any string field of the table has the 'DATA_TYPE' XMLType.
     * @param schema the table metadata, may be null
     * @return true if an XMLType column was found
     */
    protected boolean hasXmlColumn(CollectionMetaData schema){
        if (schema != null){
            for (CollectionField field : schema.getFields()) {
                if (ValueType.STRING == field.getType()){
                    // The type name comparison is case-sensitive.
                    if( field.getFieldProperty("DATA_TYPE").equals("XMLType") ){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void readXmlPayload(LogRowReader minerResultSet, OracleLogRow mainWorkingRow, OracleLogRow xmlRowHeader) {
        OracleLogRow potentialXmlRow = null;
        String xmlTypeFieldName = getXmlColumnName(xmlRowHeader);
        
        StringBuilder xmlPayload = new StringBuilder();
        
        // If the reader runs out before XML DOC END, the payload gathered so far is still stored.
        while ((potentialXmlRow = minerResultSet.nextRow()) != null) {
            if (potentialXmlRow.isXmlDocWrite() ){
                potentialXmlRow.addToResultSet(); 
                appendXmlRedo(xmlPayload, potentialXmlRow);
            } else if ( potentialXmlRow.isXmlDocEnd() ){
                potentialXmlRow.addToResultSet(); 
                break;
            } else {
                // Between BEGIN and END only XML_REDO rows are allowed. Any other row aborts
                // processing.
                throw new LogMinerRuntimeException("Undefined situation. We were reading a XML TYPE, and expecting an XML DOC END. but instead got " + potentialXmlRow);
            }
        }
                
        // We found an XML redo. Now we add it as a so-called field so it will be converted later.
        mainWorkingRow.getXmlValues().put(xmlTypeFieldName, xmlPayload);            
    }
    
    // This could look like HEXTORAW('3C3F786D6C2076657273696F6E3D22312E302220656E636F64696E673D22555446382220...');
    //                    XML_REDO := NULL;
    protected void appendXmlRedo(StringBuilder xmlPayload, OracleLogRow potentialXmlRow) {
        String statement = potentialXmlRow.getSql();
        // This assumes the row text starts with "XML_REDO := " and strips those 12 characters
        // without checking.
        statement = statement.substring("XML_REDO := ".length()).trim();
        if (statement.startsWith("HEXTORAW")){
            // The hex runs from just after "HEXTORAW('" to the first "')". Chunks are appended in
            // row order.
            String hex = statement.substring("HEXTORAW('".length(),statement.indexOf("')"));
            xmlPayload.append(SqlUtils.decodeHex(hex));
        } else if (statement.equals("NULL")) {
            // Absolutely nothing.
        } else {
            throw new LogMinerRuntimeException("Unknown XML log format :" + statement + " -- " + potentialXmlRow);
        }
    }

    /**
     * XML CLOBs are broken out differently from others. They are presented with the
     * column after the DOC Begin statement.  
     * @param xmlRowHeader the XML DOC BEGIN row
     * @return the name of the XML column
     */
    // XML DOC BEGIN: update "PPRINT_DOC" set "XML_BLOB" =
    protected String getXmlColumnName(OracleLogRow xmlRowHeader) {
        String sql = xmlRowHeader.getSql() ;
        if (sql.startsWith("XML DOC BEGIN: ")){
            sql = sql.substring("XML DOC BEGIN: ".length());
        }
        // The prefix is removed only when present. The column name is the quoted name after "set".
        int setIdx = sql.toLowerCase().indexOf(" set \"");
        if (setIdx >= 0) {
            int start = setIdx + " set \"".length();
            int end = sql.indexOf('"', start);
            if (end > start) {
                return sql.substring(start, end);
            }
        }
        return statementParser.extractTableName(sql);
    }
}
