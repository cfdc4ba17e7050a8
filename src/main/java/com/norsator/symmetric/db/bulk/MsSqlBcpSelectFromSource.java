/*
 * Supplies the MS SQL Server bcp command used when selecting rows from a source table. The
 * constructor passes everything to BcpSelectFromSource, and the override builds a fresh command
 * from engine parameters each time it is called.
 */
package com.norsator.symmetric.db.bulk;

import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.model.OutgoingBatch;

public class MsSqlBcpSelectFromSource extends BcpSelectFromSource {

    public MsSqlBcpSelectFromSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch, SelectFromTableEvent event,
            boolean isSingleLocalTarget) {
        super(engine, outgoingBatch, batch, event, isSingleLocalTarget);
    }

    @Override
    protected BcpCommand getBcpCommand(IDatabasePlatform platform, String jdbcUrl) {
        // parameterService is inherited, and the executable path comes from the bcp command
        // parameter.
        MsSqlBcpCommand cmd = new MsSqlBcpCommand(platform, parameterService.getString("mssql.bulk.load.bcp.cmd"), jdbcUrl);
        // unescapeJava turns escape text in the parameter into real characters, so a stored
        // backslash followed by t becomes one tab character.
        cmd.fieldTerminator(StringEscapeUtils
                .unescapeJava(parameterService.getString("mssql.bulk.load.field.terminator")));
        cmd.rowTerminator(StringEscapeUtils
                .unescapeJava(parameterService.getString("mssql.bulk.load.row.terminator")));
        // If unset, use-instance defaults to true, while keep-nulls and trust-certificate default
        // to false.
        cmd.useInstance(parameterService.is("mssql.bulk.load.bcp.use.instance", true));
        cmd.keepNullValues(parameterService.is("mssql.bulk.load.bcp.keep.null.values", false));
        cmd.trustServerCert(parameterService.is("mssql.bulk.load.bcp.trust.server.cert", false));
        // The code page is passed as stored, without unescaping, and triggers, quoted identifiers,
        // batch size and credentials are not set here.
        cmd.codePage(parameterService.getString("mssql.bulk.load.bcp.code.page"));
        return cmd;
    }

}
