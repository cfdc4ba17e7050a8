// Browser side of the stand-in for the Chart.js add-on (stubs: org.vaadin.addons.chartjs.ChartJs): draws the
// configuration the server sends with the served chart.js 2 package, and makes it the page's global Chart.
import Chart from 'chart.js';

window.Chart = Chart;

// Tooltip callbacks arrive as JavaScript expressions over tooltipItem and data.
function withCallbacks(config) {
  const callbacks = config.options && config.options.tooltips && config.options.tooltips.callbacks;
  if (callbacks) {
    Object.keys(callbacks).forEach((name) => {
      if (typeof callbacks[name] === 'string') {
        callbacks[name] = new Function('tooltipItem', 'data', 'return ' + callbacks[name] + ';');
      }
    });
  }
  return config;
}

window.chartJsStandIn = {
  draw(host, json) {
    const config = withCallbacks(JSON.parse(json));
    if (host.$chart) {
      host.$chart.data = config.data;
      host.$chart.options = config.options;
      host.$chart.update();
      return;
    }
    const canvas = document.createElement('canvas');
    host.appendChild(canvas);
    host.$chart = new Chart(canvas.getContext('2d'), config);
  }
};
