// html2canvas (draws a part of the page on a canvas), from the served npm package, as the page's global html2canvas.
import html2canvas from 'html2canvas';

window.html2canvas = html2canvas;
