/*
 * Collects the console's configuration property key names as public String constants and loads a
 * map of default parameter metadata once, when the class is initialized. Static fields initialize
 * in textual order, so defaultParameters is parsed before encodedTextA and encodedTextB are built.
 * Callers use the keys directly as constants and reach the parsed defaults only through
 * getDefaultParameters, and no code in this class changes that map.
 */
package com.norsator.symmetric.console.impl;

import java.util.Map;

import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;

/**
 * Declared final with a private constructor, so it is only a static holder and can be neither
 * subclassed nor instantiated.
 */
public final class ConsoleConstants {

    /**
     * DefaultParameterParser parses the named resource once, during class initialization, and
     * nothing in this class reassigns the field afterwards, even though it is not declared final.
     */
    private static Map<String, ParameterMetaData> defaultParameters = new DefaultParameterParser(
            "/symmetric-console-default.properties").parse();

    /**
     * Private and empty, so no instance can be created.
     */
    private ConsoleConstants() {
    }

    /**
     * Use this value for strings that should be obfuscated
     */
    public static final String encodedTextA = new StringDecoder(new long[] { 2829667650562162261L, 8469575769581856938L, -4275547020206226442L, 7577905329010863288L }).toString();

    /**
     * Use this value for strings that should be obfuscated
     */
    public static final String encodedTextB = new StringDecoder(new long[] { 3945388079520771820L, -1066932055647834952L, -8631370819290561965L }).toString();

    /**
     * LDAP-related properties
     */
    public static final String ldapHost = "console.auth.ldap.host";

    /**
     * Key for the LDAP base DN; this key and the other LDAP keys share the console.auth.ldap.
     * prefix with ldapHost.
     */
    public static final String ldapBaseDn = "console.auth.ldap.baseDN";

    public static final String ldapSearchAttribute = "console.auth.ldap.searchAttribute";

    public static final String ldapSampleUser = "console.auth.ldap.sampleUser";

    /**
     * Holds only the key name console.auth.ldap.securityPrincipal; no principal value is stored
     * here.
     */
    public static final String ldapSecurityPrincipal = "console.auth.ldap.securityPrincipal";

    /** SQL explorer parameters **/
    public static final String sqlExplorerMaxResults = "sql.explorer.max.results";

    /**
     * Holds the key name, not a delimiter character; the sql.explorer. keys run from
     * sqlExplorerMaxResults through sqlExplorerExcludeTablePrefix.
     */
    public static final String sqlExplorerDelimiter = "sql.explorer.delimiter";

    public static final String sqlExplorerResultAsText = "sql.explorer.result.as.text";

    public static final String sqlExplorerAutoCommit = "sql.explorer.auto.commit";

    public static final String sqlExplorerShowRowNumbers = "sql.explorer.show.row.numbers";

    public static final String sqlExplorerExcludeTablePrefix = "sql.explorer.exclude.table.prefix";

    /**
     * The pro.console keys pair a remind interval with a last remind time, and the two
     * license.expire keys below follow the same interval and last-time pattern.
     */
    public static final String proConsoleRemindInterval = "pro.console.remind.interval";

    public static final String proConsoleLastRemindTime = "pro.console.last.remind.time";

    public static final String proConsoleNewestVersion = "pro.console.newest.version";

    public static final String licenseExpireRemindInterval = "license.expire.remind.interval";

    public static final String licenseExpireLastRemindTime = "license.expire.last.remind.time";

    public static final String formShowAdvancedOptions = "form.show.advanced.options";

    public static final String dataLoadWizardProfiles = "data.load.wizard.profiles";

    public static final String consoleWebHideSystemInfo = "console.web.hide.system.info";

    public static final String consoleHelpShow = "console.help.show";

    public static final String consoleExploreShow = "console.explore.show";

    public static final String loginConfirmBanner = "login.confirm.banner";

    public static final String consolePasswordOtp = "console.password.otp";

    public static final String previousLoginInfoNotificationEnabled = "previous.login.info.notification.enabled";

    public static final String consoleEventsPurgeRetentionPeriod = "console.events.purge.retention.period";

    public static final String consoleSessionsPerUser = "console.sessions.per.user";

    public static final String consoleSessionsMax = "console.sessions.max";

    /**
     * Password policy keys from here through consolePasswordSalt all share the console.password.
     * prefix, and this class holds none of their values.
     */
    public static final String consolePasswordMinLength = "console.password.min.length";

    public static final String consolePasswordMinChangeChars = "console.password.min.change.chars";

    public static final String consolePasswordProhibitPrevious = "console.password.prohibit.previous";

    public static final String consolePasswordProhibitCommonWords = "console.password.prohibit.common.words";

    public static final String consolePasswordRequireAlphanum = "console.password.require.alphanum";

    public static final String consolePasswordRequireSymbol = "console.password.require.symbol";

    public static final String consolePasswordRequireMixedCase = "console.password.require.mixed.case";

    public static final String consolePasswordExpireDays = "console.password.expire.days";

    public static final String consolePasswordFailedAttempts = "console.password.failed.attempts";

    public static final String consolePasswordEncryptMethod = "console.password.encrypt.method";

    /**
     * Holds the key name console.password.salt, not a salt value.
     */
    public static final String consolePasswordSalt = "console.password.salt";

    public static final String consoleRegistrationMethod = "console.registration.method";

    public static final String consoleRemoteMetaData = "console.remote.meta.data";

    public static final String consoleRemoteMetaDataThreadCount = "console.remote.meta.data.thread.count";

    public static final String consoleAuthConfigClient = "console.auth.config.client";

    /**
     * The ms suffix belongs only to the key string, as in remoteStatusConnectTimeoutMs and
     * dashboardRefreshRateMs; this class does no unit conversion.
     */
    public static final String consoleAuthFailDelayMs = "console.auth.fail.delay.ms";
    
    public static final String consoleAuthClientCert = "console.auth.client.cert";
    
    public static final String consoleAuthClientCertSubjectRegex = "console.auth.client.cert.subject.regex";
    
    public static final String consoleUserDisableInactiveDays = "console.user.disable.inactive.days";

    public static final String consoleUserSessionTimeout = "console.user.session.timeout";

    public static final String consoleAdminSessionTimeout = "console.admin.session.timeout";

    public static final String consoleIpAddrFilter = "console.ip.addr.filter";
    
    public static final String consoleWebEnabled = "console.web.enabled";

    public static final String remoteStatusEnabled = "remote.status.enabled";

    public static final String remoteStatusConnectTimeoutMs = "remote.status.connect.timeout.ms";

    public static final String remoteStatusSendTimeoutMs = "remote.status.send.timeout.ms";

    public static final String remoteStatusIdleTimeoutMs = "remote.status.idle.timeout.ms";

    public static final String remoteStatusFollowGroupLinkDirection = "remote.status.follow.group.link.direction";
    
    public static final String remoteStatusFollowGroupLinkFallbackCount = "remote.status.follow.group.link.fallback.count";
    
    public static final String remoteStatusMaxThreads = "remote.status.max.threads";
    
    /**
     * Unlike the dotted lowercase keys around it, this value is hyphen-separated and capitalized,
     * the form of a request header name.
     */
    public static final String remoteStatusRequestHeader = "Remote-Status-Request";
    
    /**
     * Evaluates at compile time to 1440 (60 times 24) and is the only int constant here; every
     * other public constant is a String.
     */
    public static final int MINUTES_PER_DAY = 60 * 24;

    public static final String consoleReportAsOfflineMinutes = "console.report.as.offline.minutes";

    public static final String batchScreenMaxToSelect = "batch.screen.max.to.select";

    public static final String batchScreenUseBatchPs = "batch.screen.use.batchps";

    public static final String batchWindowMaxDataLength = "batch.window.max.data.length";

    public static final String nodeScreenMaxChildrenToDisplay = "node.screen.max.children.to.display";

    public static final String stagingScreenEditMaxBytes = "staging.screen.edit.max.bytes";
    
    /**
     * The log.miner. keys follow; the three with the log.miner.mssql. prefix form their own group.
     */
    public static final String logMinerFlushCommitSize = "log.miner.flush.commit.size";
    
    public static final String logMinerXidQueueThreshold = "log.miner.xid.queue.threshold";
    
    public static final String logMinerMssqlSortInMemory = "log.miner.mssql.sort.in.memory";
    
    public static final String logMinerMssqlSortInMemoryMaxRows = "log.miner.mssql.sort.in.memory.max.rows";
    
    public static final String logMinerMssqlUseTsqlDetectChanges = "log.miner.mssql.use.tsql.detect.changes";
    
    public static final String oracleAutoCreateTriggerOptions = "oracle.auto.create.trigger.options";
    
    /**
     * Key name only; no registration secret is stored in this class.
     */
    public static final String registrationSecret = "registration.secret";
    
    public static final String nodePasswordEncryptEnable = "node.password.encrypt.enable";
    
    public static final String autoCreateChannelsCleanup = "auto.create.channels.cleanup";
    
    public static final String dashboardRefreshRateMs = "dashboard.refresh.rate.ms";

    public static final String syncTriggersExpandTableClone = "sync.triggers.expand.table.clone";

    /**
     * Returns the field itself rather than a copy, so every caller gets the same instance, and if
     * the map permits changes, a change made by one caller is seen by all.
     */
    public static Map<String, ParameterMetaData> getDefaultParameters() {
        return defaultParameters;
    }
    
}
