package com.norsator.symmetric.console.ui.screen;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.web.SymmetricEngineHolder;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.screen.manage.OutgoingLoadPanel;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.grid.Grid;

/**
 * Manage › Outgoing Loads, opened from MainWindow as the Load Data wizard's Finish moves there, lists a reload
 * request that is stored but not yet queued (it has no load id) as a pending load.
 */
class OutgoingLoadsPendingRequestTest {

    @TempDir
    Path dir;

    @Test
    @SuppressWarnings("unchecked")
    void aStoredReloadRequestShowsAsAPendingLoad() throws Exception {
        System.setProperty("symmetric.engines.dir", dir.toString());
        SymmetricEngineHolder holder = new SymmetricEngineHolder();
        Properties properties = MainWindowStartTest.properties("pending-load", "jdbc:h2:mem:pending-load;DB_CLOSE_DELAY=-1", "000");
        properties.setProperty("start.initial.load.queue.job", "false");
        ISymmetricEngine engine = holder.install(properties);
        try {
            IConsoleUserService users = engine.getExtensionService().getExtensionPoint(IConsoleUserService.class);
            ConsoleUser user = new ConsoleUser();
            user.setUserId("ada");
            user.setRole("ADMIN");
            user.setPassword("Secret-Pass-1");
            users.updateUserEncryption(user);
            user.setLastPasswordTime(new Date());
            users.save(user);
            TableReloadRequest request = new TableReloadRequest();
            request.setSourceNodeId("000");
            request.setTargetNodeId("001");
            request.setTriggerId("ALL");
            request.setRouterId("ALL");
            ISqlTransaction transaction = engine.getSqlTemplate().startSqlTransaction();
            engine.getDataService().insertTableReloadRequest(transaction, request);
            transaction.commit();
            transaction.close();

            MainWindow window = LoginDialogTest.openMainWindow(holder);
            // as the browser answers the window's request for its URL (the mock client drops the request)
            Field urlPath = MainWindow.class.getDeclaredField("urlPath");
            urlPath.setAccessible(true);
            urlPath.set(window, "/app");
            LoginDialogTest.login("ada", "Secret-Pass-1");
            ManageScreen manage = new ManageScreen(window);
            window.initAndRefreshView(manage, true, "Outgoing Loads");
            UI.getCurrent().add(manage);
            Grid<TableReloadStatus> grid = _get(_get(manage, OutgoingLoadPanel.class), Grid.class);
            assertEquals(List.of(-1), GridKt._findAll(grid).stream().map(TableReloadStatus::getLoadId).toList());
        } finally {
            MockVaadin.tearDown();
            holder.stop();
            System.clearProperty("symmetric.engines.dir");
        }
    }
}
