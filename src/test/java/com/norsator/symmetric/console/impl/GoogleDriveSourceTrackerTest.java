package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.sheets.v4.Sheets;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.file.IFileSourceTracker;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IParameterService;

/**
 * The Google Drive file-sync tracker, found as the engine finds a tracker for a base dir. Drive
 * can't be reached here: only what runs before a call to it is tested, a key that isn't one.
 */
class GoogleDriveSourceTrackerTest {

    static final String NOT_A_KEY = "{\"type\": \"service_account\", \"client_email\": \"sync@example.invalid\"}";

    @Test
    void driveTrackerClaimsDriveUrlsAndABadKeyFailsWithoutChanges() {
        List<IFileSourceTracker> drive = FileSyncAndReloadHandlersTest.extensionPoints(IFileSourceTracker.class)
                .stream().filter(t -> t.handlesDir("drive://Sales/Reports")).toList();
        assertEquals(1, drive.size());
        IFileSourceTracker tracker = drive.get(0);
        assertTrue(tracker instanceof GoogleDriveSourceTracker);
        assertFalse(tracker.handlesDir("file:///tmp/sales"));

        // a service-account key that can't be read: the tracker job's pass logs it and reports no changes
        IParameterService parameters = FileSyncAndReloadHandlersTest.answering(IParameterService.class,
                Map.of("getString", NOT_A_KEY));
        ((ISymmetricEngineAware) tracker).setSymmetricEngine(FileSyncAndReloadHandlersTest.answering(
                ISymmetricEngine.class, Map.of("getParameterService", parameters)));
        FileTriggerRouter ftr = new FileTriggerRouter(new FileTrigger("drive://Sales", true, "*", null), new Router());
        assertTrue(tracker.checkSourceDir("drive://Sales"));
        assertEquals(0, tracker.trackChanges(ftr, new DirectorySnapshot(ftr), null, false).size());
        // a spreadsheet tracked before isn't reported deleted when Drive can't be read
        DirectorySnapshot lastSnapshot = new DirectorySnapshot(ftr);
        FileSnapshot budget = new FileSnapshot();
        budget.setRelativeDir(".");
        budget.setFileName("Budget");
        budget.setLastEventType(FileSnapshot.LastEventType.CREATE);
        lastSnapshot.add(budget);
        assertEquals(0, tracker.trackChanges(ftr, lastSnapshot, null, false).size());

        // the connection check of the cloud file-sync dialog says no to it
        assertFalse(new GoogleDriveConnectionChecker().testConnection("Sales", NOT_A_KEY));
    }

    @Test
    void namedRangeBecomesAnA1RangeReadByTheSheetsApi() throws Exception {
        // Sheets leaves out zero indexes and the first sheet's id; the end column is exclusive
        String spreadsheet = "{\"namedRanges\": [{\"name\": \"Sales\", \"range\": {\"endColumnIndex\": 28, \"endRowIndex\": 10}}],"
                + " \"sheets\": [{\"properties\": {\"title\": \"Data\"}}]}";
        Sheets sheets = new Sheets.Builder(new MockHttpTransport.Builder().setLowLevelHttpResponse(
                new MockLowLevelHttpResponse().setContentType("application/json").setContent(spreadsheet)).build(),
                GsonFactory.getDefaultInstance(), null).setApplicationName("test").build();
        assertEquals("A1:AB10", new GoogleDriveSourceTracker().toA1Range(sheets, "sheet1", "Sales"));
    }
}
