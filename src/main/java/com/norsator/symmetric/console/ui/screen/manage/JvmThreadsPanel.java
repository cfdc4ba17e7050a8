/*
 * Builds a management screen that shows the JVM's live threads in a tree grid, with one root row
 * per thread and its formatted stack frames as child rows, and keeps a text copy of the same
 * listing in a temp file for download. init builds the toolbar and grid once. Each refresh comes
 * from the refresh button, the Active Only checkbox or the filter field, and calls
 * createThreadTree. createThreadTree reads the threads from the platform ThreadMXBean, applies the
 * name, frame and package rules, writes the export file and rebuilds the download link around the
 * Export button. The grid's expand and collapse listeners keep expandedNodes current so that
 * onRefresh can reopen the same threads in the new tree.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.INoScroll;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Icons;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.server.streams.DownloadHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.service.impl.UpdateService;
import org.norsator.symmetric.util.SnapshotUtil;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists every JVM thread as a root row, with its stack frames as child rows. Each refresh also
 * writes the same threads to a temp file, which the Export button downloads.
 */
public class JvmThreadsPanel extends UIVerticalLayout implements IView, ITitled, INoScroll {

    private static final long serialVersionUID = 1L;

    /**
     * Width the thread name is right-padded to in the export file, and the indent given to its
     * stack lines, so the frames line up after the name.
     */
    protected static final int THREAD_INDENT_SPACE = 50;

    final Logger logger = LoggerFactory.getLogger(getClass());

    private HorizontalLayout searchPanel;

    private Button exportButton;

    private Anchor windowOpener;

    private Checkbox appOnly;

    /**
     * Latest text from the filter field; createThreadTree matches it against thread names and
     * stack frames.
     */
    private String filterValue = "";

    /**
     * Temp file holding the last export; it is created on the first refresh and reused after that.
     */
    private File file;

    private TreeGrid<ThreadNode> threadGrid;

    /**
     * Expanded threads keyed by thread id. Each refresh stores the new node for an id that is
     * still listed, because ThreadNode does not override equals and a node from an older tree is
     * never found in the new one.
     */
    private Map<Long, ThreadNode> expandedNodes;

    public JvmThreadsPanel(IUIController controller) {
        super(controller, null, "Current running threads on this JVM.");
    }

    @Override
    public void init() {

        // The guard makes init run its setup only once, so later calls leave the toolbar and grid
        // as they are. onRefresh uses appOnly and threadGrid, so it must not run before init.
        if (threadGrid == null) {

            setSpacing(false);

            searchPanel = new HorizontalLayout();
            searchPanel.setSpacing(true);

            Button refreshNow = UiUtils.createIconButton(Icons.REFRESH);
            refreshNow.addClickListener((event) -> {
                onRefresh();
            });
            refreshNow.getElement().setAttribute("title", "Refresh");

            searchPanel.add(refreshNow);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);

            exportButton = new Button(controller.getMessage("Export"));
            exportButton.getElement().setAttribute("title", "Open as a text file");
            // The click only records a console event for the export; the download itself comes
            // from the Anchor that createThreadTree wraps around this button.
            exportButton.addClickListener((event) -> {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Export JVM Threads", nodeId, nodeId, null, null));
            });
            
            searchPanel.add(exportButton);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, exportButton);

            // An expanding empty span pushes the checkbox and the filter field to the right end of
            // the toolbar.
            searchPanel.addAndExpand(new Span());

            appOnly = new Checkbox("Active Only");
            // Starts checked, so the first refresh shows only threads that are running application
            // code.
            appOnly.setValue(true);
            appOnly.addValueChangeListener((event) -> {
                onRefresh();
            });

            searchPanel.add(appOnly);
            searchPanel.setVerticalComponentAlignment(FlexComponent.Alignment.END, appOnly);

            TextField filterField = new TextField();
            filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            filterField.setPlaceholder("Filter Threads");
            // LAZY mode with a 200 ms timeout fires one refresh after typing pauses instead of one
            // per keystroke.
            filterField.setValueChangeMode(ValueChangeMode.LAZY);
            filterField.setValueChangeTimeout(200);
            filterField.addValueChangeListener((event) -> {
                filterValue = event.getValue();
                onRefresh();
            });

            searchPanel.add(filterField);

            content.add(searchPanel);

            threadGrid = new TreeGrid<>();
            expandedNodes = new HashMap<>();

            threadGrid.addHierarchyColumn(node -> node.getName()).setHeader("Thread").setFlexGrow(7);

            threadGrid.addColumn(node -> {
                return (node.isThread() ? node.getAllocatedBytes() + " bytes" : "");
            }).setHeader("Allocated Memory").setComparator(ThreadNode::getAllocatedBytes).setSortable(true).setFlexGrow(2);

            threadGrid.addColumn(node -> {
                // CPU time is read in nanoseconds, and dividing by 1,000,000,000 gives seconds, so
                // 2,500,000,000 ns shows as 2.5 seconds. Frame rows leave the cell empty.
                return (node.isThread() ? (((float) node.getCpuTime()) / 1000000000) + " seconds" : "");
            }).setHeader("CPU Time").setComparator(ThreadNode::getCpuTime).setSortable(true).setFlexGrow(2);

            threadGrid.addColumn(node -> {
                return (node.isThread() ? node.getThreadState() : "");
            }).setHeader("State").setSortable(true).setFlexGrow(2);

            // Allow resizing columns
            for (Grid.Column<ThreadNode> column : threadGrid.getColumns()) {
                column.setResizable(true);
            }

            threadGrid.addExpandListener((event) -> {
                threadGrid.recalculateColumnWidths();
                // Only the first item of the event is read; it is stored so that a later refresh
                // can reopen this thread.
                ThreadNode node = event.getItems().iterator().next();
                expandedNodes.put(node.getThreadId(), node);
            });

            threadGrid.addCollapseListener((event) -> {
                expandedNodes.remove(event.getItems().iterator().next().getThreadId());
            });
            threadGrid.setSizeFull();
            threadGrid.setSelectionMode(Grid.SelectionMode.NONE);
            content.addAndExpand(threadGrid);

        }

    }

    @Override
    public String getTitleKey() {
        return "JVM Threads";
    }

    @Override
    public void onRefresh(Object... params) {

        // The whole tree is rebuilt and set as a new provider, so the grid's expansion is lost
        // until the loop below restores it.
        TreeData<ThreadNode> tree = createThreadTree(appOnly.getValue());
        threadGrid.setDataProvider(new TreeDataProvider<>(tree));

        // Only threads still present in the new tree are expanded again. Ids of threads that are
        // gone stay in the map with their old node and are skipped here.
        for (ThreadNode node : expandedNodes.values()) {
            if (tree.contains(node)) {
                threadGrid.expand(node);
            }
        }

        threadGrid.recalculateColumnWidths();

    }

    /**
     * Builds the grid's tree. It also rewrites the export file and recreates the download link.
     * filtered is the Active Only flag.
     */
    private TreeData<ThreadNode> createThreadTree(boolean filtered) {

        TreeData<ThreadNode> tree = new TreeData<>();

        // Detaches the Export button from the old anchor so it can be added to the new one below.
        if (windowOpener != null) {
            windowOpener.removeAll();
        }
        FileWriter fr = null;
        try {
            // One temp file, created on the first refresh and rewritten on later ones. If it cannot
            // be created, fr stays null and the export writes are skipped, but the tree is still built.
            if (file == null) {
                file = File.createTempFile("threads", ".txt");
            }
            fr = new FileWriter(file);
        } catch (IOException ex) {
            log.warn("Failed to export thread information", ex);
        }

        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long[] threadIds = threadMXBean.getAllThreadIds();
        for (long id : threadIds) {

            // Fetches up to 100 frames per thread. The result is null for a thread that ended
            // after its id was read, and such ids are skipped.
            ThreadInfo threadInfo = threadMXBean.getThreadInfo(id, 100);

            if (threadInfo != null) {

                // Under Active Only every thread starts hidden and can be shown only through the
                // frame loop. Otherwise a thread whose name passes the filter is shown at once.
                boolean hide = filtered || CommonUiUtils.isFilteredOut(threadInfo.getThreadName(), filterValue);

                if (hide) {

                    // When showAll is true, no frame needs to match the filter: either the filter
                    // is blank or, under Active Only, a frame has already matched.
                    boolean showAll = StringUtils.isBlank(filterValue);

                    for (StackTraceElement ste : threadInfo.getStackTrace()) {
                        String classMethod = ste.getClassName();
                        String fullCall = classMethod + "." + ste.getMethodName() + "()";
                        if (ste.getLineNumber() > 0) {
                            fullCall += ":" + ste.getLineNumber();
                        }
                        if (filtered) {
                            // Under Active Only, a frame from a norsator package, other than this
                            // panel, makes the thread visible.
                            if ((classMethod.startsWith("com.norsator.") || classMethod.startsWith("org.norsator."))
                                    && !classMethod.contains(JvmThreadsPanel.class.getSimpleName())) {
                                hide = false;
                            }
                            // A frame from SnapshotUtil, UpdateService or this panel hides the
                            // thread outright, even if an earlier frame made it visible, and ends
                            // the scan.
                            if (classMethod.equals(SnapshotUtil.class.getName()) || classMethod.startsWith(UpdateService.class.getName()) || classMethod.contains(JvmThreadsPanel.class.getSimpleName())) {
                                hide = true;
                                break;
                            }
                        }
                        // Without Active Only, the first frame that passes the filter shows the
                        // thread, so a thread whose name fails the filter can still appear through
                        // one of its frames. Under Active Only a match is only recorded, because
                        // the package rule still decides.
                        if (!showAll && !CommonUiUtils.isFilteredOut(fullCall, filterValue)) {
                            if (!filtered) {
                                hide = false;
                                break;
                            } else {
                                showAll = true;
                            }
                        }

                    }

                    // Under Active Only with a filter, a thread needs both an application frame
                    // and a frame that passes the filter; its name alone is not enough.
                    if (filtered && !StringUtils.isBlank(filterValue) && !hide && !showAll) {
                        hide = true;
                    }

                }

                if (!hide) {

                    ThreadNode node = new ThreadNode(threadInfo);
                    tree.addItem(null, node);
                    // Stores the new node for this id so that onRefresh finds it in the tree and
                    // can expand it.
                    if (expandedNodes.keySet().contains(id)) {
                        expandedNodes.put(id, node);
                    }

                    // Child rows are the formatted stack trace split on CRLF, numbered from 1 in
                    // display order.
                    String[] lines = AppUtils.formatStackTrace(threadInfo.getStackTrace()).split("\r\n");
                    int elNum = 1;
                    for (String line : lines) {
                        tree.addItem(node, new ThreadNode(id, line, elNum));
                        elNum++;
                    }

                    if (fr != null) {
                        try {
                            // Each export entry is the name padded to THREAD_INDENT_SPACE columns,
                            // then the stack formatted with the same indent, then a newline.
                            fr.append(StringUtils.rightPad(threadInfo.getThreadName(), THREAD_INDENT_SPACE));
                            fr.append(AppUtils.formatStackTrace(threadInfo.getStackTrace(), THREAD_INDENT_SPACE, false));
                            fr.append("\n");
                        } catch (IOException ex) {
                            log.warn("Failed to export thread information", ex);
                        }

                    }

                }

            }

        }
        // Closing flushes the writer, so the file is complete before the new link points at it.
        if (fr != null) {
            try {
                fr.close();
            } catch (IOException ex) {
                log.warn("Failed to write thread information", ex);
            }

        }

        // Removes the previous anchor, whose Export button was detached above, before a new anchor
        // is built.
        if (windowOpener != null) {
            searchPanel.remove(windowOpener);
        }
        windowOpener = new Anchor();
        windowOpener.setHref(DownloadHandler.forFile(file, "threads.txt"));
        windowOpener.setTarget("_blank");
        windowOpener.getElement().setAttribute("download", true);
        // On the first refresh the bare button sits in the toolbar and is swapped for the anchor.
        // Later the button was inside the removed anchor, so the anchor goes in at index 1, right
        // after the refresh button.
        if (searchPanel.indexOf(exportButton) != -1) {
            searchPanel.replace(exportButton, windowOpener);
        } else {
            searchPanel.addComponentAtIndex(1, windowOpener);
        }
        windowOpener.add(exportButton);

        if (file != null) {
            // The file is deleted only when the JVM exits, so it stays until then.
            file.deleteOnExit();
        }

        return tree;

    }

    /**
     * Always lets the user leave this screen; the closure is not run here.
     */
    @Override
    public boolean onExit(Runnable closureOnComplete) {
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jvm_threads";
    }

    /**
     * One grid row: either a thread (isThread true) or one line of its stack trace, linked to its
     * thread by threadId.
     */
    public class ThreadNode {

        private String name;

        private boolean isThread;

        private long threadId;

        private int elementNum;

        private long allocatedBytes;

        private long cpuTime;

        private Thread.State state;

        /**
         * Frame row: only id, text and position are set. Memory, CPU time and state stay 0 or
         * null, and the columns print nothing for the row.
         */
        public ThreadNode(long threadId, String name, int elementNum) {
            this.threadId = threadId;
            this.name = name;
            this.elementNum = elementNum;
            this.isThread = false;
        }

        /**
         * Thread row: name, id and state come from the snapshot, while allocation and CPU time are
         * queried live for the id.
         */
        public ThreadNode(ThreadInfo info) {
            this.name = info.getThreadName();
            this.threadId = info.getThreadId();
            this.state = info.getThreadState();
            this.isThread = true;
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            try {
                // getThreadAllocatedBytes is not on the standard ThreadMXBean interface, so it is
                // called by reflection through the public extended interface; on failure the
                // value stays 0.
                Method m = Class.forName("com.sun.management.ThreadMXBean").getMethod("getThreadAllocatedBytes", long.class);
                m.setAccessible(true);
                allocatedBytes = (long) m.invoke(threadMXBean, threadId);
            } catch (Exception ex) {
                // allocated bytes are not available on every JVM
            }
            // getThreadCpuTime returns -1 when CPU time measurement is disabled or the thread is
            // no longer alive.
            cpuTime = threadMXBean.getThreadCpuTime(threadId);
        }

        public String getName() {
            return name;
        }

        public boolean isThread() {
            return isThread;
        }

        public long getThreadId() {
            return threadId;
        }

        public int getElementNum() {
            return elementNum;
        }

        public long getAllocatedBytes() {
            return allocatedBytes;
        }

        public long getCpuTime() {
            return cpuTime;
        }
        
        public Thread.State getThreadState() {
            return state;
        }

    }

}
