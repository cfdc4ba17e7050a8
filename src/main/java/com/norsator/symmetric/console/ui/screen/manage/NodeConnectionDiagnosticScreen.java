package com.norsator.symmetric.console.ui.screen.manage;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.service.impl.BandwidthService;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.util.CustomizableThreadFactory;
import org.norsator.vaadin.ui.common.Label;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.slf4j.MDC;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;

/**
 * Dialog for running the connection diagnostic against a remote node.
 * This tool runs itself asynchronously so as to have the ability to interrupt.
 * <br /><br />
 * Right now, it does the following:
 * <ul>
 *     <li>Ensure the URL is a valid URL</li>
 *     <li>Ensure the hostname or address is valid</li>
 *     <li>Ping</li>
 *     <li>Bandwidth Diag</li>
 * </ul>
 */
public class NodeConnectionDiagnosticScreen extends ResizableDialog {

    private static final long serialVersionUID = 1L;

    /**
     * The main scroller containing the actual results of the diagnostic.
     */
    private Scroller diagnosticScroller;

    /**
     * The Engine for this local node.
     */
    private ISymmetricEngine symmetricEngine;

    /**
     * The Node for this local node.
     */
    private Node localNode;

    /**
     * The remote node to diagnose against.
     */
    private Node remoteNode;

    /**
     * Regex to verify a hostname
     */
    private static final String HOSTNAME_REGEX =
            "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*" +
                    "([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";

    /**
     * Regex to verify an IPv4 address
     */
    private static final String IP_ADDRESS_REGEX =
            "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}(" +
                    "[0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";

    /**
     * The ping incoming transport object, to be used for debugging.
     * Used for the ping and the detail headers being displayed at the end of the diagnostic.
     */
    private IIncomingTransport pingTransport;

    /**
     * The string returned from the ping request. If things are working, it should all be "pong".
     */
    private String pingResponse;

    /**
     * The exception from the Ping test. Will be used to get at least closer to the issue.
     */
    private Exception pingException;

    /** The thread factory for creating a proper thread. */
    private CustomizableThreadFactory threadFactory;

    /** The background thread to do the diagnostic tests with. */
    private ExecutorService executor;

    /** The download results of the Bandwidth Diagnosis. */
    private List<BandwidthService.BandwidthResults>
            downloadResults = new ArrayList<>();

    /** The upload results of the Bandwidth Diagnosis. */
    private List<BandwidthService.BandwidthResults>
            uploadResults = new ArrayList<>();

    /** The controller from the parent window. */
    private IUIController controller;

    /**
     * Whether downloading is enabled between the nodes.
     */
    private boolean downloadEnabled;

    /**
     * Whether uploading is enabled between the nodes.
     */
    private boolean uploadEnabled;

    /**
     * Time taken for the ping request to go through and return.
     */
    private Integer pingTimeMillis;

    /**
     * Constructs the Node Connection Diagnostic Dialog.
     *
     * @param controller   The controller from the parent window.
     */
    public NodeConnectionDiagnosticScreen(IUIController controller, String history, String remoteNodeId) {
        // The title's local node id comes from findIdentity(), while the localNode field below
        // comes from getCachedIdentity().
        super(controller.getMessage("Node %s to Node %s Connection Test",
                controller.getSymmetricEngine().getNodeService().findIdentity().getNodeId(), remoteNodeId));
        this.controller = controller;
        this.symmetricEngine = controller.getSymmetricEngine();
        this.localNode = symmetricEngine.getNodeService().getCachedIdentity();
        // The remote node is looked up once here. Every later run tests this same Node object's
        // sync URL and group.
        this.remoteNode = symmetricEngine.getNodeService().findNode(
                remoteNodeId, false);

        setWidth("1024px");
        setHeight("650px");

        diagnosticScroller = new Scroller();
        diagnosticScroller.setSizeFull();
        Scroller treePanel = new Scroller();
        treePanel.setHeight("250px");

        // Construct the initial layout based on the data immediately available
        buildInitialLayout();

        // Button for running the diagnostic
        Button refreshNow = new Button("Run Diagnostic");
        // The listener is cast to a Serializable intersection type, so the dialog can still be
        // serialized with the session.
        refreshNow.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> startDiagnosticThread());

        // Add the scroller and the button footer
        add(diagnosticScroller, 1);
        // The close button comes from buildCloseButton(), so closing also stops a running
        // diagnostic.
        add(buildButtonFooter(refreshNow, buildCloseButton()));
    }

    /**
     * Build the close button for this dialog
     */
    @Override
    protected Button buildCloseButton() {
        Button closeButton = new Button("Close");
        closeButton.getElement().setAttribute("theme", "primary");
        closeButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Make sure the dialog is about to close
            if (onClose()) {
                // Shutdown executor and close dialog
                if (executor != null) {
                    // shutdownNow() interrupts a diagnostic that is still running. An interrupted
                    // ping then shows up as an InterruptedIOException diagnosis.
                    executor.shutdownNow();
                }
                close();
            }
        });
        closeButton.focus();
        return closeButton;
    }

    /**
     * Runs diagnostics on the remote node selected.
     */
    private void runDiagnostics() {
        // The MDC is thread-local, so the engine name has to be set here on the worker thread.
        // Setting it on the thread that clicked the button would not tag log lines written during
        // the diagnostic.
        MDC.put("engineName", symmetricEngine.getParameterService().getEngineName());

        // Get the UI from the diagnosticScroller.
        UI ui = diagnosticScroller.getUI().orElse(null);

        // Ensure the UI exists
        if (ui != null) {
            // Lock the session
            ui.getSession().lock();
            try {

            // This is the first phase: a spinner over empty grids, built while the session lock is
            // held. The lock is released before the second phase, so this first access to the UI
            // ends before the tests start.
            VerticalLayout loadDiagLayout = new VerticalLayout();
            diagnosticScroller.setContent(loadDiagLayout);
            loadDiagLayout.add(UiUtils.getSpinnerIcon("24px", "inherit"));
            loadDiagLayout.add(buildAttributesGrid());
            loadDiagLayout.add(buildNetworkGrid(false));
            loadDiagLayout.add(buildBandwidthGrid(false));
            loadDiagLayout.setSpacing(true);
            loadDiagLayout.setMargin(false);
            } finally {
            // Unlock Session
            ui.getSession().unlock();
            }
        } else {
            // Nothing to update without a UI
            return;
        }

        // Build the layout with the attributes being tested
        VerticalLayout diagLayout = new VerticalLayout();

        // Get the list of group links for download/upload enabled
        List<NodeGroupLink> groupLinks =
                symmetricEngine.getConfigurationService().getNodeGroupLinks(false);

        // Default upload/download stuff to false
        downloadEnabled = false;
        // Both flags are reset on every run, so link changes since the last run are picked up. If
        // no link matches, both stay false: the ping is skipped, no bandwidth test runs, and the
        // ping row reports "N/A".
        uploadEnabled = false;

        // Check each group link to see what is enabled
        for (NodeGroupLink link : groupLinks) {

            // Check if upload is enabled
            if (link.getSourceNodeGroupId().equals(localNode.getNodeGroupId()) &&
                    link.getTargetNodeGroupId().equals(remoteNode.getNodeGroupId()) &&
                    link.getDataEventAction() == NodeGroupLinkAction.P) {
                // Upload counts as enabled only for a link from the local node's group to the
                // remote node's group with action P.
                uploadEnabled = true;

            }

            // Check if download is enabled
            if (link.getTargetNodeGroupId().equals(localNode.getNodeGroupId()) &&
                    link.getSourceNodeGroupId().equals(remoteNode.getNodeGroupId()) &&
                    link.getDataEventAction() == NodeGroupLinkAction.W) {
                // Download counts as enabled only for a link from the remote node's group to the
                // local node's group with action W.
                downloadEnabled = true;
            }

        }

        // Get the Ping Response and assign it to the relevant variable
        performPing();
        // Run the bandwidth tests before the session is locked
        runBandwidthTests();

        // Lock the session
        ui.getSession().lock();
        try {
        // This is the second phase. It replaces the spinner layout and holds the session lock
        // until the finished layout, with all test results, is in place.
        diagnosticScroller.setContent(diagLayout);

        // Add in the rest of the components
        diagLayout.add(buildAttributesGrid());
        // This must come after performPing(), because the ping diagnosis and ping time are read
        // from the fields that performPing() fills in.
        diagLayout.add(buildNetworkGrid(true));
        // With true, this call shows the results of the bandwidth tests run above, using the
        // link flags computed above.
        diagLayout.add(buildBandwidthGrid(true));
        // This uses pingException and pingTransport from the performPing() call above.
        diagLayout.add(buildDetailsLayout());
        diagLayout.setSpacing(true);
        diagLayout.setMargin(false);

        } finally {
        // Unlock session
        ui.getSession().unlock();
        }
    }

    /**
     * Builds the diagnostic attributes grid that details the attributes being tested
     */
    private VerticalLayout buildAttributesGrid() {
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        Span span = new Span("Attributes Being Tested");
        span.setClassName("sym_permission_title_sm");
        layout.add(span);

        // Build the Grid for the diagnostic attributes
        Grid<AttrId> attrGrid = new Grid<>();
        attrGrid.setWidth("100%");
        attrGrid.setHeight("103px");
        attrGrid.addClassName("errors-table");
        attrGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
        attrGrid.setSelectionMode(Grid.SelectionMode.NONE);

        // Add attribute label and value
        attrGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<AttrId, Span>) (item) -> {
                    // AttrId has only URL, so the default branch is never reached with the current
                    // values.
                    switch (item) {
                        case URL:
                            return new Span(controller.getMessage("URL:"));
                        default:
                            break;
                    }
                    return new Span("");
                })).setHeader(controller.getMessage("Attribute"));
        attrGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<AttrId, Span>) (item) -> {
                    switch (item) {
                        case URL:
                            return new Span(remoteNode.getSyncUrl());
                        default:
                            break;
                    }
                    return new Span("");
                })).setHeader(controller.getMessage("Value"));
        for (Grid.Column<AttrId> column : attrGrid.getColumns()) {
            column.setResizable(true);
        }
        // One row per AttrId value. The fixed 103px height fits the header plus this single row.
        attrGrid.setItems(AttrId.values());
        layout.add(attrGrid);
        return layout;
    }

    /**
     * Starts a background diagnostic thread.
     */
    private void startDiagnosticThread() {
        if (threadFactory == null) {
            // The factory is created once and reused on later clicks. Its threads are named after
            // the engine in lower case; for example, an engine named "Store" gives
            // "store-diagnostic".
            threadFactory = new CustomizableThreadFactory(
                    String.format("%s-diagnostic", symmetricEngine.getEngineName().toLowerCase()));
        }

        // Each click gets a new single-thread pool. Close shuts down only the pool held in this
        // field.
        executor = Executors.newFixedThreadPool(1, threadFactory);
        executor.execute(this::runDiagnostics);
        // shutdown() lets the submitted diagnostic finish but accepts no more tasks, so the pool's
        // thread ends when the run completes.
        executor.shutdown();
    }

    /**
     * Performs a ping request to the remote node's Sync URL. This performs a ping to ensure the
     * connection to the node works.
     */
    private void performPing() {
        // All ping results are reset first, so values from an earlier run never show up in this
        // run's grid or details.
        pingResponse = "";
        pingTransport = null;
        pingException = null;
        // This stays 0 unless the ping completes without an exception.
        pingTimeMillis = 0;
        InputStream stream = null;
        try {
            // Ensure the data and work messages are allowed to go in either direction between these
            // two nodes, or don't perform the request
            if (uploadEnabled || downloadEnabled) {
                // Record the time for the ping request elapse to be visible in the ping result
                long start = System.currentTimeMillis();

                // Create ping transport, open a stream, write all text from the stream for the
                // pingResponse value.
                pingTransport = symmetricEngine.getTransportManager().
                        getPingTransport(remoteNode, localNode, remoteNode.getSyncUrl());
                stream = pingTransport.openStream();
                // The whole body is read with the platform default charset. getPingDiagnosis()
                // compares it to "pong" exactly.
                pingResponse = IOUtils.toString(stream, Charset.defaultCharset());

                // Get the time when the ping finishes. Calculate the difference, assign it to the
                // "pingTimeMillis" variable.
                long stop = System.currentTimeMillis();
                // This is the elapsed wall-clock time of opening and reading the stream, narrowed
                // to int. For example, start 1000 and stop 1042 gives 42 ms.
                pingTimeMillis = (int) (stop - start);
            }
        } catch (Exception e) {
            // This isn't a termination of the process
            // This essentially is saying that an exception was caught and is getting passed off
            // to another method for diagnosis
            pingException = e;
        } finally {
            try {
                // If the stream is not null, close the stream.
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {}
        }
    }

    /**
     * Builds the initial layout and adds it to the diagnostic Scroller.
     */
    private void buildInitialLayout() {
        // Build the layout with the attributes being tested
        VerticalLayout diagLayout = new VerticalLayout();
        diagLayout.add(buildAttributesGrid());
        diagLayout.add(buildNetworkGrid(false));
        diagLayout.add(buildBandwidthGrid(false));
        diagLayout.setSpacing(true);
        diagLayout.setMargin(false);
        diagnosticScroller.setContent(diagLayout);
    }

    /**
     * Builds the details layout for any debugging information that might be interesting to know.
     */
    private VerticalLayout buildDetailsLayout() {
        // Diagnosis details header (Has heading styling from other screens)
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        Span span = new Span("Additional Details");
        span.setClassName("sym_permission_title_sm");

        // Ping exceptions that have been caught
        VerticalLayout stLayout = new VerticalLayout();
        stLayout.setSpacing(true);
        // A stack trace is shown only if the last ping threw an exception.
        if (pingException != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pingException.printStackTrace(pw);
            Label stLabel = new Label(sw.toString());
            stLabel.setWidth("512px");
            stLayout.add(stLabel);
        }

        // Headers Received
        VerticalLayout heLayout = new VerticalLayout();
        heLayout.setSpacing(true);
        // Headers are listed only if a ping transport was created and returned at least one
        // header.
        if (pingTransport != null && !pingTransport.getHeaders().isEmpty()) {
            Map<String, String> headers = pingTransport.getHeaders();
            Set<String> keySet = headers.keySet();
            StringBuilder builder = new StringBuilder();
            builder.append("**HEADERS**\n");
            for (String key : keySet) {
                builder.append(key + ": " + headers.get(key) + "\n");
            }
            heLayout.add(new Label(builder.toString()));
        } else if (uploadEnabled || downloadEnabled) {
            // "No Headers Returned" appears only when a ping was attempted. With no enabled link,
            // this section stays empty.
            heLayout.add(new Span("No Headers Returned"));
        }

        // Add the Details header, Headers layout, and Ping exception layout to the main layout
        layout.add(span);
        layout.add(heLayout);
        layout.add(stLayout);

        return layout;
    }

    /**
     * Builds the diagnostic tool grid that details the discovered information in the diagnosis
     */
    private VerticalLayout buildNetworkGrid(boolean generateResults) {
        // Network Diagnostic header (Has heading styling from other screens)
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        Span span = new Span("Network Diagnostics");
        span.setClassName("sym_permission_title_sm");
        layout.add(span);

        // Build the Grid for the diagnostic table
        Grid<NetId> netGrid = new Grid<>();
        netGrid.setHeight("275px");
        netGrid.addClassNames("errors-table", "compact-header");
        netGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
        netGrid.setSelectionMode(Grid.SelectionMode.NONE);

        // The main property column that displays which property is currently being tested.
        netGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<NetId, VerticalLayout>) (item) -> {
                    switch (item) {
                        case URL_VALID:
                            // Add the label to the VerticalLayout row
                            return buildLabelLayout(controller.getMessage("URL Valid:"));
                        case HOST_VALID:
                            // Add the label to the VerticalLayout row
                            return buildLabelLayout(controller.getMessage("Host Valid:"));
                        case PING:
                            // Add the label to the VerticalLayout row
                            return buildLabelLayout(controller.getMessage("Connect to Ping URL:"));
                        default:
                            break;
                    }
                // Fall back to an empty label
                return buildLabelLayout("");
        })).setHeader(controller.getMessage("Property"))
                // Set the cell alignment to center
                .setClassNameGenerator(item -> "align-center");

        // Get the URL, Host, and Ping Diagnosis (If applicable).
        String urlDiagnosis = getUrlDiagnosis();
        String hostDiagnosis = getHostDiagnosis();
        String pingDiagnosis = getPingDiagnosis();

        // Added the status column, displaying OK on success and NOT OK on failure (A diagnosis
        // has been applied).
        netGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<NetId, Span>) (item) -> {
                    // Without results, each cell is an empty span at the same 72px height as a
                    // result row. This keeps the grid the same size before and after a run.
                    if (generateResults) {
                        switch (item) {
                            case URL_VALID:
                                // Add the status span to the VerticalLayout row
                                return buildStatusSpan(urlDiagnosis);
                            case HOST_VALID:
                                // Add the status span to the VerticalLayout row
                                return buildStatusSpan(hostDiagnosis);
                            case PING:
                                // Add the status span to the VerticalLayout row
                                return buildStatusSpan(pingDiagnosis);
                            default:
                                break;
                        }
                    }
                    Span emptySpan = new Span();
                    emptySpan.setHeight("72px");
                    return emptySpan;
                })).setHeader(controller.getMessage("Status"))
                // Set the cell alignment to center
                .setClassNameGenerator(item -> "align-center");

        // Add the diagnosis column, displaying either nothing (null always defaults to nothing.
        // displaying null as the string does not match anywhere and so falls back to this default
        // result).
        netGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<NetId, Span>) (item) -> {
                    Span time = new Span();
                    time.setHeight("72px");
                    if (generateResults) {
                        switch (item) {
                            case URL_VALID:
                                // Add the diagnosis span to the VerticalLayout row
                                return buildDiagnosisSpan(urlDiagnosis);
                            case HOST_VALID:
                                // Add the diagnosis span to the VerticalLayout row
                                return buildDiagnosisSpan(hostDiagnosis);
                            case PING:
                                // Add the diagnosis span to the VerticalLayout row (Includes the
                                // ping time if there are no errors)
                                if (pingDiagnosis != null) {
                                    return buildDiagnosisSpan(pingDiagnosis);
                                }
                                // Here pingDiagnosis is null, so the ping succeeded and
                                // pingTimeMillis holds the measured time.
                                return new Span(controller.getMessage("%s ms", pingTimeMillis.toString()));
                            default:
                                break;
                        }
                    }
                    return time;
                })).setHeader(controller.getMessage("Resolution"))
                // Set the cell alignment to center
                .setClassNameGenerator(item -> "align-center");

        // Ensure each column is resizable.
        for (Grid.Column<NetId> column : netGrid.getColumns()) {
            column.setResizable(true);
        }

        // Add the NetId enum items to the Grid
        netGrid.setItems(NetId.values());

        layout.add(netGrid);
        return layout;
    }

    /**
     * Builds the Bandwidth Diagnostic grid.
     */
    private VerticalLayout buildBandwidthGrid(boolean generateResults) {
        // Bandwidth diagnosis
        VerticalLayout layout = new VerticalLayout();
        layout.setWidth("100%");
        Span span = new Span("Bandwidth Diagnostics");
        span.setClassName("sym_permission_title_sm");
        layout.add(span);

        // Build the Grid for the Bandwidth diagnostic table
        Grid<BandwidthService.BandwidthResults> bandwidthGrid = new Grid<>();
        bandwidthGrid.setWidth("100%");
        bandwidthGrid.addClassNames("errors-table", "compact-header");
        bandwidthGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
        bandwidthGrid.setSelectionMode(Grid.SelectionMode.NONE);

        // Payload type/direction column
        bandwidthGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<BandwidthService.BandwidthResults, VerticalLayout>) (item) -> {
                    VerticalLayout payloadLayout = new VerticalLayout();
                    payloadLayout.setHeight("43px");
                    // Get the item and determine what results it is and create
                    if (generateResults) {
                        // contains() uses equals() on the result objects. A result found in
                        // downloadResults is labeled Download even if it is also in uploadResults.
                        if (downloadResults.contains(item)) {
                            payloadLayout.add(new Span("Download"));
                        } else if (uploadResults.contains(item)) {
                            payloadLayout.add(new Span("Upload"));
                        }
                    }
                    return payloadLayout;
                })).setHeader(controller.getMessage("Payload"))
                        // Set the cell alignment to center
                        .setClassNameGenerator(item -> "align-center");

        // Add the payload value column (number representation) getPayloadSize
        bandwidthGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<BandwidthService.BandwidthResults, VerticalLayout>) (item) -> {
                    VerticalLayout payloadValueLayout = new VerticalLayout();
                    payloadValueLayout.setHeight("43px");
                    // Get the number representation of the payload size and return
                    if (generateResults) {
                        NumberFormat numberFormat = NumberFormat.getInstance();
                        // This uses the default locale's grouping. For example, 1048576 is shown
                        // as "1,048,576" under an English locale.
                        Span payloadValue = new Span(numberFormat.format(item.getPayloadSize()));
                        payloadValueLayout.add(payloadValue);
                    }
                    return payloadValueLayout;
                })).setHeader(controller.getMessage("Size"))
                        // Set the cell alignment to center
                        .setClassNameGenerator(item -> "align-center");

        // Add the status column, displaying OK on success and NOT OK on failure.
        bandwidthGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<BandwidthService.BandwidthResults, Span>) (item) -> {
                    // Create the status span
                    Span status = new Span();
                    status.setHeight("43px");
                    // Set the status label according to the success/failure of the bandwidth test
                    if (generateResults) {
                        if (item.isFailure()) {
                            status.setText("NOT OK");
                            status.setClassName("failure");
                        } else {
                            status.setText("OK");
                            status.setClassName("success");
                        }
                    }
                    return status;
                })).setHeader(controller.getMessage("Status"))
                        // Set the cell alignment to center
                        .setClassNameGenerator(item -> "align-center");

        // Add the bandwidth value column (Kbps representation)
        bandwidthGrid.addColumn(new ComponentRenderer<>(
                (SerializableFunction<BandwidthService.BandwidthResults, VerticalLayout>) (bw) -> {
                    VerticalLayout bandwidthValueLayout = new VerticalLayout();
                    bandwidthValueLayout.setHeight("43px");
                    // If the tests have been executed and has gathered them to be displayed, continue
                    // with construction
                    if (generateResults) {
                        Span bandwidthValue;
                        // If the test failed, display the failure message
                        if (bw.isFailure()) {
                            bandwidthValue = new Span(controller.getMessage("%s", bw.getFailureMessage()));
                        }
                        // Otherwise, fill in the value and build the span with it
                        else {
                            NumberFormat numberFormat = NumberFormat.getInstance();
                            // Rates always show one or two decimals. For example, 12 shows as
                            // "12.0" and 12.3456 shows as "12.35".
                            numberFormat.setMinimumFractionDigits(1);
                            numberFormat.setMaximumFractionDigits(2);
                            bandwidthValue = new Span(controller.getMessage("%s Kbps",
                                    numberFormat.format(bw.getKbps())));
                        }
                        bandwidthValueLayout.add(bandwidthValue);
                    }
                    return bandwidthValueLayout;
                })).setHeader(controller.getMessage("%s Kbps", ""))
                        // Set the cell alignment to center
                        .setClassNameGenerator(item -> "align-center");

        // Ensure each column is resizable.
        for (Grid.Column<BandwidthService.BandwidthResults> column : bandwidthGrid.getColumns()) {
            column.setResizable(true);
        }

        // Add the BandwidthResults to a list, then apply them to the Grid
        List<BandwidthService.BandwidthResults> bandwidthResultsList = new ArrayList<>();
        // Download rows are always listed before upload rows.
        bandwidthResultsList.addAll(downloadResults);
        bandwidthResultsList.addAll(uploadResults);
        bandwidthGrid.setItems(bandwidthResultsList);

        // Set the height of the grid based on the amount of rows there in the data provider
        // Ensure that there's at least one row (even if it doesn't generate results)
        bandwidthGrid.setHeight((51 *
                // Limit the maximum to 6 rows
                Math.max(Math.min(
                        // Get the count of the number of items, returned as a long
                        bandwidthGrid
                                // Get the DataProvider interface
                                .getDataProvider()
                                // Use the Query object to get the number of items
                                .fetch(new Query<>())
                                // Get the rows as a long
                                .count(),
                        6), 1)) + 40 + "px");

        layout.add(bandwidthGrid);
        return layout;
    }

    /**
     * Runs the Bandwidth tests
     */
    protected void runBandwidthTests() {
        // Clear the download and upload data when called
        downloadResults.clear();
        // The lists are cleared on every run, so a link that has since been disabled leaves no
        // stale rows behind.
        uploadResults.clear();

        // Run the bandwidth diagnosis
        if (downloadEnabled) {
            // The download test runs only if a link with action W exists from the remote group to
            // the local group.
            downloadResults.addAll(symmetricEngine.getBandwidthService()
                    .diagnoseDownloadBandwidth(localNode, remoteNode));
        }

        if (uploadEnabled) {
            // The upload test runs only if a link with action P exists from the local group to the
            // remote group.
            uploadResults.addAll(symmetricEngine.getBandwidthService()
                    .diagnoseUploadBandwidth(localNode, remoteNode));
        }
    }

    /**
     * Get the Ping Diagnosis.
     */
    private String getPingDiagnosis() {
        // If there was an exception caught, returns an error message
        if (pingException != null) {
            // Order matters here. ConnectException, NoRouteToHostException and
            // PortUnreachableException are subclasses of SocketException, and all of these are
            // IOExceptions. The more specific checks must stay ahead of the SocketException and
            // IOException branches, or their messages would never be returned.
            if (pingException instanceof UnknownHostException) {
                return "The host specified could not be found. Are you sure you typed it correctly?";
            } else if (pingException instanceof ClosedChannelException) {
                return "The channel is/has closed before the ping could be completed. " +
                        "Ensure you do not close necessary channels and all operations are available.";
            } else if (pingException instanceof SocketTimeoutException) {
                return "The ping has timed out. Please ensure the Sync URL is correct and " +
                        "you are connected to the network.";
            } else if (pingException instanceof InterruptedIOException) {
                return "The ping was interrupted. Please do not close or terminate andy relevant " +
                        "processes while the ping is running.";
            } else if (pingException instanceof NoRouteToHostException) {
                return "Could not reach the Sync URL. This is typically due to a firewall or " +
                        "a downed internet router.";
            } else if (pingException instanceof PortUnreachableException) {
                return "Port could not be reached. Please ensure the port is typed correctly " +
                        "if applicable and port-forwarded";
            } else if (pingException instanceof ConnectException) {
                // The ConnectException message text picks the wording: timed out, refused, or a
                // generic message for any other text.
                if (pingException.getMessage().contains("Connection timed out")) {
                    return "Connection has timed out. Please ensure the Sync URL is correct and " +
                            "you are connected to the network.";
                } else if (pingException.getMessage().contains("Connection refused")) {
                    return "Connection has been refused. Ensure the Sync URL port is not blocked " +
                            "and both nodes are running and connected to the network.";
                }
                return "Could not connect to Sync URL. Ensure the Sync URL hostname and port " +
                        "are correct.";
            } else if (pingException instanceof ProtocolException) {
                return "There was a problem with your protocol. Are you sure it is correct " +
                        "in your sync URL?";
            } else if (pingException instanceof SocketException) {
                if (pingException.getMessage().contains("Unexpected end of file from server")) {
                    return "The connection closed unexpectedly. Please ensure the port is forwarded " +
                            "in your router and no external services are configured to " +
                            "interrupt or block the port or host.";
                }
                return "There was a problem with the socket. See Additional Details for more information.";
            } else if (pingException instanceof IOException) {
                return "Received an unexpected IOException. See Additional Details for more information.";
            }
        }

        // Ensure the ping was supposed to be performed
        if (!uploadEnabled && !downloadEnabled) {
            // "N/A" is a marker value that buildStatusSpan() and buildDiagnosisSpan() check for,
            // so the exact text must stay the same in all three places.
            return "N/A";
        }

        // If the response is not as expected, returns an error message
        if ((pingResponse == null || !pingResponse.equals("pong")) &&
                (uploadEnabled || downloadEnabled)) {
            if (pingResponse != null && !pingResponse.isEmpty()) {
                return controller.getMessage("The code \"%s\" was received instead of pong", pingResponse);
            }
            return "No response received on ping. There is probably another network issue causing this, " +
                    "or you're not trying to connect to a Symmetric Node.";
        }

        // null means the ping passed. The Resolution column then shows the ping time instead of a
        // message.
        return null;
    }

    /**
     * Get the URL Diagnosis.
     */
    private String getUrlDiagnosis() {
        try {
            // Try to parse the URL, checking its integrity.
            new URL(remoteNode.getSyncUrl());
        } catch (MalformedURLException e) {
            return "Malformed URL. Ensure your Sync URL is entered correctly.";
        }
        // null means the URL parsed. Only the syntax is checked, and nothing is contacted.
        return null;
    }

    /**
     * Get the Host Diagnosis.
     */
    private String getHostDiagnosis() {
        try {
            // Try to parse the URL, checking its integrity.
            URL url = new URL(remoteNode.getSyncUrl());
            // Only the characters of the host are checked, not whether the address exists.

            // Check the host against the hostname and IP address patterns
            if (!url.getHost().matches(HOSTNAME_REGEX) && !url.getHost().matches(IP_ADDRESS_REGEX)
                    && !isIpv6Literal(url.getHost())) {
                return controller.getMessage("Malformed Hostname (\"%s\"). Please ensure your " +
                        "hostname is spelled correctly.", url.getHost());
            }
        } catch (MalformedURLException e) {
            // The same parse failure is reported for the host row as for the URL row, so both rows
            // show NOT OK together.
            return "Malformed URL. Ensure your Sync URL is entered correctly.";
        }
        return null;
    }

    /**
     * Whether the host is a bracketed IPv6 address literal. No name lookup is done.
     */
    private static boolean isIpv6Literal(String host) {
        if (!host.startsWith("[") || !host.endsWith("]")) {
            return false;
        }
        try {
            InetAddress.getByName(host);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * Builds a layout for a label.
     *
     * @param  name  The name of the label.
     */
    private VerticalLayout buildLabelLayout(String name) {
        // The fixed 72px height matches the status and resolution cells, so the rows line up.
        VerticalLayout label = new VerticalLayout();
        label.setHeight("72px");
        label.setSpacing(true);
        label.add(new Span(name));
        return label;
    }

    /**
     * Builds the success/failure status span. If it returns with a result, it must be failure.
     *
     * @param  diagnosis  The diagnosis. If not null, will set the color to red.
     */
    private Span buildStatusSpan(String diagnosis) {
        // Build the status span to be added to the VerticalLayout row
        if (diagnosis != null) {
            // "N/A" is used when the test was not needed. This keeps the default span color
            // and sets the span text to "N/A".
            if (diagnosis.equals("N/A")) {
                // The "N/A" span gets no failure or success class and no fixed height, so it keeps
                // the default styling.
                return new Span(diagnosis);
            } else {
                // Status span (Set to "NOT OK" if there is a diagnosis)
                Span status = new Span("NOT OK");
                // Any non-null diagnosis other than "N/A" counts as a failure.
                status.setHeight("72px");
                status.setClassName("failure");
                return status;
            }
        } else {
            // Status span (Set to "OK" if there is not a diagnosis)
            Span status = new Span("OK");
            status.setHeight("72px");
            status.setClassName("success");
            return status;
        }
    }

    /**
     * Builds the diagnosis span. Empty when there is no diagnosis or it is "N/A".
     *
     * @param  diagnosis  The diagnosis text.
     */
    private Span buildDiagnosisSpan(String diagnosis) {
        // Build the diagnosis span to be added to the VerticalLayout row. This does not set the
        // span color. If the diagnosis is null (no error) or "N/A", do not set any text.
        if (diagnosis == null || diagnosis.equals("N/A")) {
            // Both null (passed) and "N/A" (not run) produce an empty span here. The PING row
            // checks for null itself so it can show the time instead.
            return new Span();
        } else {
            // Add the diagnosis span to the VerticalLayout row
            Span span = new Span(diagnosis);
            span.setHeight("72px");
            return span;
        }
    }

    /**
     * The Network Property ID for the enums to refer to.
     */
    private enum NetId {
        /**
         * The declaration order of these values is the order of the rows in the network grid.
         */
        URL_VALID,
        HOST_VALID,
        PING
    }

    /**
     * The enums for the properties of interest to compile.
     */
    private enum AttrId {
        URL
    }
}
