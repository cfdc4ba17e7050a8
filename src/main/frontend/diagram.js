// The design diagram (Diagram.java): draws the node groups the server holds and their links with the served jsplumb
// package, and reports selections, double clicks, moves and link changes back to the server.
import { jsPlumb } from 'jsplumb';
import './html2canvas.js';

const groupIdOf = (elementId) => {
  const el = document.getElementById(elementId);
  return el ? el.dataset.groupId : elementId;
};

const linkColor = (dark) => (dark ? '#d0d0d0' : '#456');

export function drawDiagram(host, state, linkPermission, darkMode) {
  const detail = JSON.parse(state || '{}');
  if (host.$plumb) {
    host.$plumb.reset();
  }
  host.innerHTML = '';
  const plumb = jsPlumb.getInstance({
    Container: host,
    Connector: ['Flowchart', { cornerRadius: 4 }],
    Anchor: 'Continuous',
    Endpoint: ['Dot', { radius: 3 }],
    PaintStyle: { stroke: linkColor(darkMode), strokeWidth: 2 },
    ConnectionOverlays: [['Arrow', { location: 1, width: 10, length: 10 }]]
  });
  host.$plumb = plumb;
  const groups = detail.diagramGroups || [];
  const selected = new Set(detail.selectedDiagramGroupIds || []);
  const elements = {};
  const reportSelection = () => host.$server.onNodeSelected({ nodes: [...selected].map((id) => ({ id })) });
  groups.forEach((group) => {
    const el = document.createElement('div');
    el.id = `${host.id}-${group.id}`;
    el.dataset.groupId = group.id;
    el.className = 'diagram-node' + (selected.has(group.id) ? ' selected' : '');
    el.style.left = `${group.x}px`;
    el.style.top = `${group.y}px`;
    const label = document.createElement('span');
    label.textContent = group.name || group.text || group.id;
    el.appendChild(label);
    if (linkPermission) {
      const handle = document.createElement('span');
      handle.className = 'diagram-node-handle';
      el.appendChild(handle);
    }
    el.addEventListener('click', (event) => {
      if (!(event.ctrlKey || event.metaKey)) {
        selected.clear();
      }
      selected.add(group.id);
      host.querySelectorAll('.diagram-node').forEach((node) =>
        node.classList.toggle('selected', selected.has(node.dataset.groupId)));
      reportSelection();
    });
    el.addEventListener('dblclick', () => host.$server.onNodeDoubleClick({ id: group.id }));
    host.appendChild(el);
    elements[group.id] = el;
  });
  plumb.batch(() => {
    groups.forEach((group) => {
      const el = elements[group.id];
      plumb.draggable(el, {
        stop: (params) => host.$server.onNodeMoved({ id: group.id, x: params.pos[0], y: params.pos[1] })
      });
      if (linkPermission) {
        plumb.makeSource(el, { filter: '.diagram-node-handle' });
        plumb.makeTarget(el, { allowLoopback: false });
      }
    });
    groups.forEach((group) => (group.targetGroupIds || []).forEach((targetId) => {
      if (elements[targetId]) {
        plumb.connect({ source: elements[group.id], target: elements[targetId] });
      }
    }));
  });
  plumb.bind('click', (connection) => host.$server.onLinkSelected({
    sourceNodeId: groupIdOf(connection.sourceId), targetNodeId: groupIdOf(connection.targetId)
  }));
  plumb.bind('connection', (info, originalEvent) => {
    if (originalEvent) {
      host.$server.onConnection({ sourceNodeId: groupIdOf(info.sourceId), targetNodeId: groupIdOf(info.targetId), removed: false });
    }
  });
  plumb.bind('connectionDetached', (info, originalEvent) => {
    if (originalEvent) {
      host.$server.onConnection({ sourceNodeId: groupIdOf(info.sourceId), targetNodeId: groupIdOf(info.targetId), removed: true });
    }
  });
  plumb.bind('connectionMoved', (info) => host.$server.onConnectionMoved({
    sourceNodeId: groupIdOf(info.newSourceId), targetNodeId: groupIdOf(info.newTargetId),
    origSourceNodeId: groupIdOf(info.originalSourceId), origTargetNodeId: groupIdOf(info.originalTargetId)
  }));
}

// Reads the diagram the server holds and draws it.
export function loadDiagram(host, linkPermission, darkMode) {
  return host.$server.getCurState().then((state) => drawDiagram(host, state, linkPermission, darkMode));
}

window.com_norsator_symmetric_console_ui_screen_diagram_Diagram = (host, linkPermission, darkMode) => {
  window.symmetricDiagram = host;
  host.classList.toggle('dark', !!darkMode);
  loadDiagram(host, linkPermission, darkMode);
};

window.com_norsator_symmetric_console_ui_screen_diagram_Diagram_setDarkMode = (darkMode) => {
  const host = window.symmetricDiagram;
  if (host && host.$plumb) {
    host.classList.toggle('dark', !!darkMode);
    host.$plumb.select().setPaintStyle({ stroke: linkColor(darkMode), strokeWidth: 2 });
  }
};

// Saves the diagram on the page as a PNG of the given size.
window.exportDiagram = (width, height) => {
  const host = document.querySelector('.diagram');
  if (!host) {
    return;
  }
  window.html2canvas(host, { width, height, backgroundColor: null }).then((canvas) => {
    const link = document.createElement('a');
    link.download = 'diagram.png';
    link.href = canvas.toDataURL('image/png');
    link.click();
  });
};
