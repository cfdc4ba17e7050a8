// canvg (draws SVG on a canvas), from the served npm package, as the page's global Canvg.
import { Canvg } from 'canvg';

window.Canvg = Canvg;
