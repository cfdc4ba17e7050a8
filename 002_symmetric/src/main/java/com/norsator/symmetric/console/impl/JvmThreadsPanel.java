/*
 * Shows the threads of the running JVM in a Vaadin tree grid, one root row per thread with its
 * stack trace lines as children, and keeps a plain-text copy of the same dump ready for download.
 * The constructor builds the toolbar and the grid, and the refresh button, checkbox and filter
 * field all call onRefresh, which rebuilds everything through buildTree. buildTree reads thread
 * data from the platform ThreadMXBean, applies the Active Only and text filters, writes the export
 * temp file and wraps the export button in a new download anchor. Expanded rows are tracked by
 * thread id in expandedNodes so that a rebuild can reopen them on the fresh node instances.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.ui.common.AbstractScreen;
import com.norsator.symmetric.console.ui.common.ButtonIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.Refreshable;
import com.norsator.symmetric.console.ui.common.Refreshable2;
import com.norsator.symmetric.console.ui.common.ScreenPanel;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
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
import com.vaadin.flow.component.treegrid.CollapseEvent;
import com.vaadin.flow.component.treegrid.ExpandEvent;
import com.vaadin.flow.component.treegrid.TreeGrid;
import com.vaadin.flow.data.provider.hierarchy.TreeData;
import com.vaadin.flow.data.provider.hierarchy.TreeDataProvider;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.ValueProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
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
import org.norsator.vaadin.ui.common.ExportFileDownloader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class JvmThreadsPanel extends AbstractScreen implements Refreshable, ScreenPanel, Refreshable2 {

    private static final long serialVersionUID = 1L;

    final Logger log = LoggerFactory.getLogger(getClass());
    
    private HorizontalLayout toolbar;
    
    private Button exportButton;
    
    private Anchor downloadAnchor;
    
    private Checkbox activeOnlyCheckbox;
    
    /**
     * Last text from the search field. Empty or whitespace-only text means no text filtering.
     */
    private String filterText = "";
    
    /**
     * Temp file holding the text dump from the latest buildTree. Each rebuild deletes it and
     * creates a new one.
     */
    private File exportFile;
    
    private TreeGrid<ThreadNode> threadGrid;
    
    /**
     * Thread id of each expanded row, mapped to its node. buildTree swaps in the newest instance
     * because TreeData lookups in onRefresh compare node objects, and ThreadNode does not override
     * equals.
     */
    private Map<Long, ThreadNode> expandedNodes;
    
    /**
     * Column width for thread names in the export file. For example "main" is padded with 46
     * spaces to 50 characters, while longer names are written whole.
     */
    protected static final int THREAD_NAME_PAD = 50;

    public JvmThreadsPanel(IUIController context) {
        super(context, null, "Current running threads on this JVM.");
        setSpacing(false);

        toolbar = new HorizontalLayout();
        toolbar.setSpacing(true);
        
        Button refreshNow = UiUtils.createIconButton(ButtonIcon.REFRESH);   
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
            onRefresh();
        });
        refreshNow.getElement().setAttribute("title", "Refresh");
        toolbar.add(refreshNow);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, refreshNow);
        
        exportButton = new Button(context.getMessage("Export"));
        exportButton.getElement().setAttribute("title", "Open as a text file");
        // The click only records a console event naming this node as both source and target. The
        // file download itself comes from the Anchor that buildTree wraps around this button.
        exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)event -> {
            String nodeId = context.getSymmetricEngine().getNodeId();
            context.getConsoleEventService().addEvent(new ConsoleEvent(context.getConsoleUser().getUserId(),
                    "Export JVM Threads", nodeId, nodeId, null, null));
        });
        
        toolbar.add(exportButton);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.END, exportButton);
        toolbar.addAndExpand(new Span());
        
        activeOnlyCheckbox = new Checkbox("Active Only");
        // Set before the listener is attached, so building the panel does not trigger a refresh.
        activeOnlyCheckbox.setValue(true);
        activeOnlyCheckbox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
            onRefresh();
        });
        
        toolbar.add(activeOnlyCheckbox);
        toolbar.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, activeOnlyCheckbox);
        
        TextField filterField = new TextField();
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Threads");
        // LAZY mode with a 200 ms timeout fires the change only once typing has paused for 200 ms,
        // so each keystroke does not rebuild the whole tree.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        filterField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
            filterText = event.getValue();
            onRefresh();
        });
        toolbar.add(filterField);

        content.add(toolbar);
        
        threadGrid = new TreeGrid<>();
        expandedNodes = new HashMap<>();
        
        threadGrid.addHierarchyColumn((ValueProvider<ThreadNode, String> & Serializable)event -> {
           return event.getName();
        }).setHeader("Thread").setFlexGrow(7);
        
        // Sorting uses the raw long through the comparator, not the displayed text, so 900 bytes
        // sorts before 10000 bytes.
        threadGrid.addColumn((ValueProvider<ThreadNode, String> & Serializable)event -> {
            ThreadNode node = (ThreadNode)event;
            if (node.isThread()) {
                return node.getAllocatedBytes()+" bytes";    
            }
            return "";
        }).setHeader("Allocated Memory").setComparator(ThreadNode::getAllocatedBytes).setSortable(true).setFlexGrow(2);
        
        threadGrid.addColumn((ValueProvider<ThreadNode, String> & Serializable)event -> {
            ThreadNode node = (ThreadNode)event;
            if (node.isThread()) {
                // Converts nanoseconds to seconds as a float. For example 2,500,000,000 ns gives
                // 2.5 seconds. Stack-line rows show a blank cell.
                return (node.getCpuTime()/1000000000f)+" seconds";    
            }
            return "";
        }).setHeader("CPU Time").setComparator(ThreadNode::getCpuTime).setSortable(true).setFlexGrow(2);
        
        for (Grid.Column<ThreadNode> column : threadGrid.getColumns()) {
            column.setResizable(true);
        }
        
        // Stack lines are leaves, so expansions come from thread rows. Widths are recalculated
        // because the revealed lines can be wider than the current columns.
        threadGrid.addExpandListener((ComponentEventListener<ExpandEvent<ThreadNode, TreeGrid<ThreadNode>>> & Serializable)event -> {
            threadGrid.recalculateColumnWidths();
            ThreadNode node = event.getItems().iterator().next();
            expandedNodes.put(node.getThreadId(), node);
        });

        threadGrid.addCollapseListener((ComponentEventListener<CollapseEvent<ThreadNode, TreeGrid<ThreadNode>>> & Serializable)event -> {
            // Forgetting the id stops onRefresh from reopening this thread after the next rebuild.
            expandedNodes.remove(event.getItems().iterator().next().getThreadId());
        });
        
        threadGrid.setSizeFull();
        threadGrid.setSelectionMode(Grid.SelectionMode.NONE);

        content.addAndExpand(threadGrid);
    }

    @Override
    public String getTitleKey() {
        return "JVM Threads";
    }
    
    @Override
    public void onRefresh(Object... params) {
        // Rebuilds from scratch with the current checkbox value. filterText is read inside
        // buildTree.
        TreeData<ThreadNode> treeData = buildTree(activeOnlyCheckbox.getValue());
        threadGrid.setDataProvider(new TreeDataProvider<ThreadNode>(treeData));
        
        // Entries for threads that ended or were filtered out still hold their old node, which the
        // new tree does not contain. They are skipped here but stay in the map.
        for(ThreadNode node : expandedNodes.values()) {
            if (treeData.contains(node)) {
                threadGrid.expand(node);
            }
        }
        threadGrid.recalculateColumnWidths();           
    }

    private TreeData<ThreadNode> buildTree(boolean isFiltered) {
        TreeData<ThreadNode> tree = new TreeData<>();
        
        // Takes the export button out of the old anchor so it can be placed into the new one later
        // in this method.
        if (downloadAnchor != null) {
            downloadAnchor.removeAll();
        }
        
        // If creating the temp file or the writer fails, writer stays null and the grid is still
        // built, just without export output.
        FileWriter writer = null;
        try {
            // A new temp file per rebuild. The previous one is deleted first.
            if (exportFile != null) {
                exportFile.delete();
                exportFile = null;
            }
            exportFile = File.createTempFile("threads", ".txt");
            writer = new FileWriter(exportFile);
        } catch (IOException ex) {
            log.warn("Failed to export thread information", ex);
        }
        
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        long[] threadIds = threadBean.getAllThreadIds();

        for (long l : threadIds) {
            // Captures at most 100 frames. A null result means the thread is no longer alive, and
            // it is skipped.
            ThreadInfo info = threadBean.getThreadInfo(l, 100);
            if (info != null) {
                // skip starts true whenever Active Only is on, or when a filter is set and the
                // thread name lacks it, compared case-insensitively. The frame scan below may then
                // clear it.
                boolean skip = (isFiltered ||
                        (!StringUtils.isBlank(filterText) && !info.getThreadName().toLowerCase().contains(filterText.toLowerCase())));
                if (skip == true) {
                    // Starts true when there is no filter text, so only a real filter needs a
                    // frame match.
                    boolean containsValue = StringUtils.isBlank(filterText);
                    for (StackTraceElement element : info.getStackTrace()) {
                        String className = element.getClassName();
                        String fullName = className + "." + element.getMethodName() + "()";
                        if (element.getLineNumber() > 0) {
                            fullName += ":" + element.getLineNumber();
                        }
                        // Active Only keeps a thread with any com.norsator or org.norsator frame.
                        // A SnapshotUtil, UpdateService (including nested classes) or
                        // JvmThreadsPanel frame drops the whole thread at once.
                        if (isFiltered == true) {
                            // don't filter norsator module threads
                            if ((className.startsWith("com.norsator.") || className.startsWith("org.norsator."))
                                    && !className.contains("JvmThreadsPanel")) {
                                skip = false;
                            }
                            // ignore this filter and other norsator application threads
                            // that are not doing real work
                            if (className.equals(SnapshotUtil.class.getName())
                                    || className.startsWith(UpdateService.class.getName())
                                    || className.contains("JvmThreadsPanel")) {
                                skip = true;
                                break;
                            }
                        }
                        
                        // Without Active Only, one matching frame keeps the thread and ends the
                        // scan. With it, the match is only noted, because later frames may still
                        // drop the thread.
                        if (containsValue == false && fullName.toLowerCase().contains(filterText.toLowerCase())) {
                            if (isFiltered == true) {
                                containsValue = true;
                            } else {
                                skip = false;
                                break;
                            }
                        }
                    }
                    // With Active Only and a filter, the thread is kept only if it has a norsator
                    // frame and at least one frame matching the text. A matching thread name alone
                    // does not count here.
                    if (isFiltered == true && !StringUtils.isBlank(filterText) && !skip && !containsValue) {
                        skip = true;
                    }
                }
                
                if (!skip) {
                    ThreadNode thread = new ThreadNode(info);
                    // A null parent puts the thread at the root level of the tree.
                    tree.addItem(null, thread);
                    
                    if (expandedNodes.keySet().contains(l)) {
                        expandedNodes.put(l, thread); // add new instance for refreshed grid
                    }
                    
                    // Each "\r\n"-separated line of the formatted trace becomes a child row,
                    // numbered from 1 in elementNum.
                    String[] stackTrace = AppUtils.formatStackTrace(info.getStackTrace()).split("\r\n");
                    int counter = 1;
                    for (String element : stackTrace) {
                        tree.addItem(thread, new ThreadNode(l, element, counter));
                        counter++;
                    }
                    
                    // Only threads that passed the filters are written, so the export matches what
                    // the grid shows.
                    if (writer != null) {
                        try {
                            writer.append(StringUtils.rightPad(info.getThreadName(), THREAD_NAME_PAD));
                            writer.append(AppUtils.formatStackTrace(info.getStackTrace(), THREAD_NAME_PAD, false));
                            writer.append("\n");
                        } catch (IOException ex) {
                            log.warn("Failed to export thread information", ex);
                        }
                    }
                }
            }
        }

        if (writer != null) {
            try {
                // Closing flushes the buffered text so the downloader serves the complete file.
                writer.close();
            } catch (IOException ex) {
                log.warn("Failed to write thread information", ex);
            }
        }
        
        try {
            // Serves the current temp file under the name threads.txt as text/plain.
            ExportFileDownloader downloader = new ExportFileDownloader("threads.txt", "text/plain", exportFile);
            
            if (downloadAnchor != null) {
                toolbar.remove(downloadAnchor);
            }
            downloadAnchor = new Anchor();
            downloadAnchor.setHref(downloader);
            downloadAnchor.setTarget("_blank");
            downloadAnchor.getElement().setAttribute("download", true);
            
            // On the first build the button is still a direct toolbar child and is swapped for the
            // anchor in place. On later builds it was already taken out, so the anchor goes to
            // index 1, just after the refresh button.
            if (toolbar.indexOf(exportButton) != -1) {
                toolbar.replace(exportButton, downloadAnchor);
            }
            else {
                toolbar.addComponentAtIndex(1, downloadAnchor);
            }
            // Clicking the button now both logs the console event and follows the anchor's
            // download link.
            downloadAnchor.add(exportButton);
        } catch (FileNotFoundException e) {
            log.error("Failed to export JVM Threads", e);
        }

        if (exportFile != null) {
            // Temp files that the next rebuild does not delete are removed when the JVM exits.
            exportFile.deleteOnExit();
        }

        return tree;
    }

    @Override
    public boolean onExit(Runnable exitClosure) {
        // Returns true without calling exitClosure.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_jvm_threads";
    }

    @SuppressWarnings("serial")
    public class ThreadNode {
        private String name;
        
        private boolean isThread;
        
        private long threadId;
        
        private int elementNum;
        
        private long allocatedBytes;
        
        private long cpuTime;
        
        /**
         * Stack-line row. allocatedBytes and cpuTime stay 0, and the grid shows blanks for them.
         */
        public ThreadNode(long threadId, String name, int elementNum) {
            this.threadId = threadId;
            this.name = name;
            this.elementNum = elementNum;
            this.isThread = false;
        }
        
        public ThreadNode(ThreadInfo info) {
            this.name = info.getThreadName();
            this.threadId = info.getThreadId();
            this.isThread = true;
            
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            
            // allocated bytes is only available on some JVM implementations
            try {
                // Looked up by name on the public interface, so this compiles without the
                // vendor-specific interface. Any failure leaves allocatedBytes at 0, shown as "0
                // bytes".
                Method method = Class.forName("com.sun.management.ThreadMXBean").getMethod("getThreadAllocatedBytes", long.class);
                method.setAccessible(true);
                allocatedBytes = (Long)method.invoke(threadBean, threadId);
            }
            catch (Exception e) {
            }
            
            // Per the ThreadMXBean contract this is in nanoseconds, or -1 if CPU time measurement
            // is disabled or the thread is no longer alive.
            cpuTime = threadBean.getThreadCpuTime(threadId);            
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

        /**
         * 1-based position of this line in the thread's formatted trace. It is 0 for thread rows.
         */
        public int getElementNum() {
            return elementNum;
        }

        public long getAllocatedBytes() {
            return allocatedBytes;
        }

        public long getCpuTime() {
            return cpuTime;
        }
    }
}
