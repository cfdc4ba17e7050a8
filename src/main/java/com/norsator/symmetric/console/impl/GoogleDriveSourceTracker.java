package com.norsator.symmetric.console.impl;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.GridRange;
import com.google.api.services.sheets.v4.model.NamedRange;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.file.IFileSourceTracker;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a FileTrigger with a baseDir of "drive://RootFolderName"
 * 
 * The configurations for the File Tracker are as follows:
 * file.sync.drive.service.account.key=<JSON Service Account Key file contents>
 */
public class GoogleDriveSourceTracker implements IBuiltInExtensionPoint, ISymmetricEngineAware, IFileSourceTracker {
    
    final protected Logger log = LoggerFactory.getLogger(getClass());

    /** Application name. */
    final protected static String applicationName = "SymmetricDS File Sync";

    /** Read-only Drive scope. */
    final protected static String driveReadonlyScope = "https://www.googleapis.com/auth/drive.readonly";

    /** Read-only Sheets scope. */
    final protected static String sheetsReadonlyScope = "https://www.googleapis.com/auth/spreadsheets.readonly";
    
    /**
     * Set by setSymmetricEngine. createSourceFile uses it to look up the trigger router, so it
     * must be injected before any source file is rebuilt.
     */
    protected ISymmetricEngine engine;

    protected IParameterService parameterService;

    protected ISecurityService securityService;

    /**
     * Set by checkSourceDir and read when elapsed seconds are logged. Until checkSourceDir runs it
     * is zero, so those figures would count from the epoch.
     */
    protected long startTime;
    
    /**
     * Builds a fresh snapshot of the Drive folder and returns only its differences from
     * lastSnapshot. Drive errors are logged, not thrown, and then no changes are returned.
     */
    @Override
    public DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter, DirectorySnapshot lastSnapshot, ProcessInfo processInfo,
            boolean useCrc) {
        DirectorySnapshot currentSnapshot = new DirectorySnapshot(fileTriggerRouter);
        try {
            GoogleCredentials credentials = loadCredentials();
            Drive driveService = buildDriveService(credentials);
            Sheets sheetService = buildSheetsService(credentials);
            IOFileFilter fileFilter = fileTriggerRouter.getFileTrigger().createIOFileFilter();
            String baseDir = fileTriggerRouter.getFileTrigger().getBaseDir().replace("drive://", "");
            String fileId = resolveFolderId(driveService, baseDir);
            // The root is scanned with base path ".", which scanFolder treats specially when
            // naming subfolders. The current time starts the 60-second progress timer.
            scanFolder(driveService, sheetService, fileTriggerRouter, currentSnapshot, fileFilter, ".", fileId, System.currentTimeMillis());
        } catch (Exception e) {
            log.error("Google drive had an issue", e);
            return new DirectorySnapshot(fileTriggerRouter);
        }
        // Only the differences from the previous snapshot are returned, so an unchanged folder
        // yields an empty result and no info log.
        DirectorySnapshot changes = lastSnapshot.diff(currentSnapshot);
        long runTime = (System.currentTimeMillis() - startTime) / 1000;
        if (changes.size() > 0) {
            log.info("Tracked {} files in {} seconds.  Found {} files changed.", currentSnapshot.size(), runTime, changes.size());
        }
        return changes;
    }
    
    protected void scanFolder(Drive driveService, Sheets sheetService, FileTriggerRouter fileTriggerRouter,
            DirectorySnapshot currentSnapshot, IOFileFilter fileFilter, String basePath, String fileId, long ts) throws IOException {
        log.debug("Tracking folder {}", basePath);
        // Lists the folder's direct children that are not in the trash. Without recursion, folders
        // are excluded in the query itself, so they never come back to the loop.
        String query = "'" + fileId + "' in parents and trashed = false";
        if (!fileTriggerRouter.getFileTrigger().isRecurse()) {
            query = query + " and mimeType != 'application/vnd.google-apps.folder'";
        }
        List<File> files = new ArrayList<File>();
        String pageToken = null;
        // Each page holds at most 100 entries, and the loop follows nextPageToken until it is
        // null. For example, a folder of 250 items takes three calls, and every item is collected
        // before any is processed.
        do {
            FileList result = driveService.files().list().setPageSize(100)
                    .setQ(query).setPageToken(pageToken)
                    .setFields("nextPageToken, files(id, name, mimeType, size, modifiedTime, parents)").execute();
            if (result.getFiles() != null) {
                files.addAll(result.getFiles());
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        if (files == null || files.isEmpty()) {
            log.debug("No files found.");
        } else {
            for (File file : files) {
                String filePath = basePath + "/" + file.getName();
                DriveFile driveFile = new DriveFile(filePath, file); 
                // Only entries that pass the trigger's filter and are spreadsheets become snapshot
                // entries. Other files are skipped, with a debug log for anything that is not a
                // directory.
                if (fileFilter.accept(driveFile) && driveFile.isSpreadsheet()) {
                    log.debug("Found file {}", driveFile.getPath());
                    // A spreadsheet expands to one entry per named range, or to a single entry
                    // when it has none. All entries are recorded as CREATE, and the diff in
                    // trackChanges decides what really changed.
                    for (DriveFile driveFileSheet : listSheetFiles(sheetService, filePath, file)) {
                        log.debug("Found sub-file {}", driveFileSheet.getName());
                        currentSnapshot.add(new FileSnapshot(fileTriggerRouter,
                                driveFileSheet, FileSnapshot.LastEventType.CREATE, false));
                    }
                } else if (log.isDebugEnabled() && !driveFile.isDirectory()){
                    log.debug("Not accepting file {}", driveFile.getPath());
                }
                // Reports progress about once per minute of scanning by resetting ts after each
                // report. The reset changes only this call's copy, so the parent folder's loop
                // keeps its own timer.
                if (System.currentTimeMillis() - ts > 60000) {
                    log.info("File tracker has been processing for {} seconds.  The following stats have been gathered: {}",
                        (System.currentTimeMillis() - startTime) / 1000, "{ fileCount=" + currentSnapshot.size() + " }");
                    ts = System.currentTimeMillis();
                }
                if (fileTriggerRouter.getFileTrigger().isRecurse() && driveFile.isDirectory()) {
                    // At the root, a subfolder's path is its bare name, so folder "Reports" is
                    // scanned as "Reports" rather than "./Reports". Deeper folders append to their
                    // parent's path, for example "Reports/Monthly".
                    if (basePath.equals(".")) {
                        filePath = file.getName();
                    }
                    scanFolder(driveService, sheetService, fileTriggerRouter, currentSnapshot, fileFilter, filePath, file.getId(), ts);
                }
            }
        }
    }
    
    /**
     * Fetches the spreadsheet's metadata and turns each named range into a DriveFile whose path is
     * the spreadsheet path plus "!" and the range name, such as "./Budget!Totals". A range with a
     * null name is labelled "Range" followed by i.
     */
    protected List<DriveFile> listSheetFiles(Sheets service, String filePath, File file) throws IOException {
        List<DriveFile> files = new ArrayList<DriveFile>();
        Spreadsheet sheets = service.spreadsheets().get(file.getId()).execute();
        if (sheets.getNamedRanges() != null) {
            int i = 1;
            for (NamedRange range : sheets.getNamedRanges()) {
                String rangeName = range.getName();
                if (range.getName() == null) {
                    rangeName = "Range" + i;
                }
                files.add(new DriveFile(filePath + "!" + rangeName, file));
            }
        } else {
            // A spreadsheet without named ranges is one entry under its own path. toA1Range then
            // reads its first sheet whole.
            files.add(new DriveFile(filePath, file));
        }
        return files;
    }

    @Override
    public java.io.File createSourceFile(FileSnapshot snapshot) {
        // The router is looked up by the snapshot's trigger and router ids only to re-read the
        // base dir. The DriveFile gets no Drive metadata (null), so getInputStream must find the
        // file again by its path.
        FileTriggerRouter fileTriggerRouter = engine.getFileSyncService().getFileTriggerRouter(snapshot.getTriggerId(), snapshot.getRouterId(), false);
        String baseDir = fileTriggerRouter.getFileTrigger().getBaseDir().replace("drive://", "");
        if (".".equals(snapshot.getRelativeDir())) {
            return new DriveFile(baseDir + "/" + snapshot.getFileName(), null);
        } else {
            return new DriveFile(baseDir + "/" + snapshot.getRelativeDir() + "/" + snapshot.getFileName(), null);
        }
    }
    
    @Override
    public InputStream getInputStream(java.io.File file) throws IOException {
        // The cast relies on handlesFile, which claims only DriveFile instances; any other File
        // type would fail here with ClassCastException.
        DriveFile driveFile = (DriveFile) file;
        InputStream inputStream = null;
        GoogleCredentials credentials = loadCredentials();
        Drive driveService = buildDriveService(credentials);
        Sheets sheetService = buildSheetsService(credentials);
        // The parent path is resolved folder by folder, and then the file is looked up by base
        // name inside that folder. The name is escaped because it sits inside a quoted query
        // literal.
        String driveFolderId = resolveFolderId(driveService, driveFile.getParent());
        String query = "'" + driveFolderId + "' in parents and name = '" + escapeQueryValue(driveFile.getBaseName()) + "'";
        FileList result = driveService.files().list().setPageSize(100).setQ(query).setFields("nextPageToken, files(id, mimeType)").execute();
        List<File> files = result.getFiles();
        if (files == null || files.isEmpty()) {
            throw new IOException("File not found " + file.getPath());
        } else {
            // When several files in the folder share the name, the first one returned is read.
            File googleFile = files.iterator().next();
            String fileId = googleFile.getId();
            // Only native spreadsheets are supported; they are exported as CSV of the mapped
            // range. Any other mime type raises an IOException.
            if ("application/vnd.google-apps.spreadsheet".equals(googleFile.getMimeType())) {
                inputStream = readRangeAsCsv(sheetService, fileId, driveFile);
            } else {
                throw new IOException("Unhandled file type " + googleFile.getMimeType() + " for file " + file.getPath());
            }
        }
        return inputStream;
    }
    
    protected InputStream readRangeAsCsv(Sheets sheetService, String fileId, DriveFile driveFile) throws IOException {
        InputStream inputStream = null;
        String a1Range = toA1Range(sheetService, fileId, driveFile.getRange());
        log.debug("Getting values for range {}", a1Range);
        ValueRange response = sheetService.spreadsheets().values()
               .get(fileId, a1Range).execute();
        List<List<Object>> values = response.getValues();
        // An empty or missing value list gives an empty stream rather than an error, so an empty
        // range syncs as a zero-byte file.
        if (values == null || values.isEmpty()) {
            inputStream = new ByteArrayInputStream(new byte[0]);
        } else {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                 CsvWriter writer = new CsvWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), ',')) {
                // The writer is set to wrap every field in double quotes, including padded empty
                // fields.
                writer.setEscapeMode(2);
                writer.setTextQualifier('"');
                writer.setUseTextQualifier(true);
                writer.setForceQualifier(true);
                // The column count comes from the first row only, and shorter later rows are
                // padded with null fields up to that width. For example, a 3-cell first row
                // followed by the row ["x"] writes "x" and two empty fields. Rows longer than the
                // first are written in full.
                int columnCount = 0;
                for (List<Object> row : values) {
                    if (columnCount == 0) {
                        columnCount = row.size();
                    }
                    for (Object cell : row) {
                        log.debug("Printing cell value: " + cell);
                        writer.write(cell.toString(), true);
                    }
                    if (row.size() < columnCount) {
                        for (int i = 0; i < columnCount - row.size(); i++) {
                            log.debug("Printing cell value: (empty)");
                            writer.write(null, true);
                        }
                    }
                    writer.endRecord();
                }
                // Flushing pushes all buffered CSV into the byte array before it is copied into
                // the returned stream. The whole range is held in memory.
                writer.flush();
                inputStream = new ByteArrayInputStream(out.toByteArray());            
            }        
        }
        return inputStream;
    }
    
    protected String toA1Range(Sheets service, String fileId, String rangeName) throws IOException {
        String range = null;
        // Fetches the spreadsheet's metadata again to map the range name onto grid coordinates.
        Spreadsheet sheets = service.spreadsheets().get(fileId).execute();
        // With no range name, or with no named ranges in the spreadsheet, the first sheet's title
        // alone is used, which selects that whole sheet.
        if (rangeName == null || sheets.getNamedRanges() == null) {
            Sheet sheet = sheets.getSheets().iterator().next();
            range = sheet.getProperties().getTitle();
            log.debug("Spreadsheet {} has first sheet title of {}", fileId, range);
        } else {
            // Named ranges are matched by exact name; if none matches, range stays null.
            for (NamedRange namedRange : sheets.getNamedRanges()) {
                if (rangeName.equals(namedRange.getName())) {
                    GridRange gridRange = namedRange.getRange();
                    Integer sheetID = gridRange.getSheetId();
                    List<Sheet> sheetsList = sheets.getSheets();
                    String sheetName = "";
                    // The "Title!" prefix is added only when the range has a sheet id and the
                    // sheet list exists. The lookup ends in get(), which throws
                    // NoSuchElementException if no sheet has that id.
                    if (sheetID != null && sheetsList != null) {
                        sheetName = sheets.getSheets().parallelStream().filter(aSheet ->
                            aSheet.getProperties().getSheetId().equals(sheetID)).findFirst().get()
                            .getProperties().getTitle() + "!";
                    }
                    // Indexes are zero-based and end indexes are exclusive, so the start row gets +1
                    // and the end column -1. For example, startColumnIndex 0, startRowIndex 0,
                    // endColumnIndex 2 and endRowIndex 10 on sheet "Data" give "Data!A1:B10".
                    range = sheetName +
                            toColumnLetters(gridRange.getStartColumnIndex() == null ? 0 : gridRange.getStartColumnIndex()) +
                            ((gridRange.getStartRowIndex() == null ? 0 : gridRange.getStartRowIndex()) + 1) + ":" +
                            (gridRange.getEndColumnIndex() == null ? "" : toColumnLetters(gridRange.getEndColumnIndex() - 1)) +
                            (gridRange.getEndRowIndex() == null ? "" : gridRange.getEndRowIndex());
                    log.debug("Spreadsheet {} named range {} at {}", fileId, namedRange.getName(), range);
                    break;
                }
            }
        }
        return range;
    }

    /** Converts a zero-based column index to letters, such as 0 to "A" and 26 to "AA". */
    private static String toColumnLetters(int index) {
        StringBuilder letters = new StringBuilder();
        // Works as base 26 with no zero digit, which is why each step subtracts 1. For index 27:
        // n=28 gives (27%26)=1, "B"; then n=27/26=1 gives 0, "A" in front; then n=0 stops, giving
        // "AB".
        for (int n = index + 1; n > 0; n = (n - 1) / 26) {
            letters.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return letters.toString();
    }

    /**
     * Joins the ancestor folder names top-down with "/" and appends the file's own name. For
     * example, a file in folder B, which sits inside folder A, gives "/A/B/file".
     */
    protected String buildFilePath(Drive driveService, File file) throws IOException {
        String folderPath = "";

        // Fetch all parents of given File ID
        List<String> folderList = collectAncestorNames(driveService, file.getParents(), new ArrayList<String>());

        // Folder list is collected bottom-to-top, thus reversing the folderList
        // to reformat the path
        Collections.reverse(folderList);

        // Walk folder names top-down to build the path
        for (String folder : folderList) {
            folderPath = folderPath + "/" + folder;
        }
        folderPath = folderPath + "/" + file.getName();

        return folderPath;
    }

    /**
     * Recursively collects the names of the given parents and of their ancestors.
     *
     * @param drive Drive service from the Drive API
     * @param parentList list of parent file IDs to process
     * @param folderList list of fetched folder names to accumulate
     * @return the accumulated list of ancestor folder names
     */
    protected List<String> collectAncestorNames(Drive drive, List<String> parentList,
            List<String> folderList) throws IOException {
        // Works depth-first: each parent's name is added before that parent's own ancestors, so a
        // file in B under A yields ["B","A"]. Each ancestor costs one Drive call, and a null
        // parent list ends the recursion.
        if (parentList != null) {
            for (String fileId : parentList) {
                File file = drive.files().get(fileId).execute();
                folderList.add(file.getName());
                collectAncestorNames(drive, file.getParents(), folderList);
            }
        }
        return folderList;
    }
    
    protected String resolveFolderId(Drive driveService, String path) throws IOException {
        String fileId = null;
        // The first segment is matched by folder name anywhere the credentials can see. Each later
        // segment must be a child of the folder matched before it. For "Finance/Reports", Reports
        // is searched only inside the first Finance found, and with duplicate names the first
        // result wins.
        for (String folder : path.split("/")) {
            String query = "name = '" + escapeQueryValue(folder) + "' and mimeType = 'application/vnd.google-apps.folder'";
            if (fileId != null) {
                query = query + " and '" + fileId + "' in parents";
            }
            FileList result = driveService.files().list().setPageSize(100)
                .setQ(query).setFields("nextPageToken, files(id)").execute();
            List<File> files = result.getFiles();
            if (files == null || files.isEmpty()) {
                // A missing segment aborts the walk with an IOException naming that segment.
                // trackChanges logs it and returns an empty snapshot.
                throw new IOException("Missing folder \"" + folder + "\" in path of \"" + path + "\".  Check permission to the folder.");
            } else {
                fileId = files.iterator().next().getId();
            }
        }
        return fileId;
    }

    /** Escapes a value for use inside a single-quoted Drive query string. */
    protected static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added before each quote would itself be doubled. For example, O'Brien becomes O\'Brien.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
    
    protected GoogleCredentials loadCredentials() throws IOException {
        // The key is read on every call. A value starting with "enc:" is decrypted by the security
        // service before parsing, and a blank value falls back to application default credentials.
        String serviceAccountKey = parameterService.getString("file.sync.drive.service.account.key");
        if (StringUtils.isNotBlank(serviceAccountKey)) {
            if (serviceAccountKey.startsWith("enc:")) {
                serviceAccountKey = securityService.decrypt(serviceAccountKey.substring("enc:".length()));
            }
            try (InputStream in = new ByteArrayInputStream(serviceAccountKey.getBytes(StandardCharsets.UTF_8))) {
                return GoogleCredentials.fromStream(in);
            }
        } else {
          return GoogleCredentials.getApplicationDefault();
        }
    } 
    
    /**
     * Each call builds a new transport and client scoped to read-only Drive.
     * GeneralSecurityException is rewrapped as IOException.
     */
    protected Drive buildDriveService(GoogleCredentials credentials) throws IOException {
        try {
            GoogleCredentials creds = credentials.createScoped(ImmutableSet.of(driveReadonlyScope));
            Drive service = new Drive.Builder(GoogleNetHttpTransport.newTrustedTransport(), GsonFactory.getDefaultInstance(),
                    new HttpCredentialsAdapter(creds))
                    .setApplicationName(applicationName)
                    .build();
            return service;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds a separate client with its own read-only Sheets scope, because spreadsheet metadata
     * and values are read through the Sheets API, not through Drive.
     */
    protected Sheets buildSheetsService(GoogleCredentials credentials) throws IOException {
        try {
            GoogleCredentials creds = credentials.createScoped(ImmutableSet.of(sheetsReadonlyScope));
            Sheets service = new Sheets.Builder(GoogleNetHttpTransport.newTrustedTransport(), GsonFactory.getDefaultInstance(),
                    new HttpCredentialsAdapter(creds))
                    .setApplicationName(applicationName)
                    .build();
            return service;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
    
    public boolean handlesDir(String baseDir) {
        return baseDir.startsWith("drive://");
    }

    public boolean checkSourceDir(String baseDir) {
        // Records the scan start for the elapsed-time logs. The directory is not checked here, so
        // this returns true; a missing folder surfaces later in resolveFolderId.
        startTime = System.currentTimeMillis();
        return true;
    }
    
    public boolean handlesFile(java.io.File file) {
        return file instanceof DriveFile;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        // Must run before tracking or reading: loadCredentials uses the parameter and security
        // services, and createSourceFile uses the engine.
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

}
