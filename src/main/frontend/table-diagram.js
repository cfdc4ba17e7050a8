// The table diagram (TableDiagram.java): the same drawing as the design diagram, read only for links.
import { loadDiagram } from './diagram.js';

window.com_norsator_symmetric_console_ui_screen_diagram_TableDiagram = (host) => {
  loadDiagram(host, false, document.documentElement.getAttribute('theme') === 'dark');
};
