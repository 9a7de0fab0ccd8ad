/* Shared script of all pages: texts by language, the lists that the saved indexes point into,
   and the readings of a logger's table.xml (the shape that MainActivity.makeXml() writes). */
var AGRI = location.pathname.indexOf('/agriculture/') >= 0;
var COLORS = ['#e53935', '#1e88e5', '#43a047', '#fb8c00', '#8e24aa', '#00acc1', '#6d4c41', '#d81b60', '#757575', '#000000'];
var MARKS = ['\u25cf', '\u25a0', '\u25b2', '\u2715'];
var THICK = [1, 2, 4];
var DIV = [5, 10, 30, 60]; // seconds per division of the graph's time axis
var COMMON = {
    en: {na: 'No answer from the device', ok: 'The device took the setting', none: 'Nothing chosen'},
    ja: {na: '機器から応答がありません', ok: '機器が設定を受け付けました', none: '選択されていません'},
    fr: {na: "Pas de réponse de l'appareil", ok: "L'appareil a pris le réglage", none: 'Rien de choisi'},
    de: {na: 'Keine Antwort vom Gerät', ok: 'Das Gerät hat die Einstellung übernommen', none: 'Nichts gewählt'}
};
var TEXT = {en: {}};
var L = {};
var demo = false;

function $(id) { return document.getElementById(id); }

// sets the page's texts: each key of TEXT names the element that shows it; others fall back to en
function initText(lang) {
    var t = TEXT[lang] ? lang : 'en';
    L = {};
    [COMMON, TEXT].forEach(function (d) { for (var k in d[t]) L[k] = d[t][k]; });
    for (var k in L) if ($(k)) $(k).textContent = L[k];
    document.documentElement.lang = t;
    if (window.onText) onText();
}

// fills a select with labels whose values are their indexes, keeping the chosen one
function options(sel, labels, style) {
    var v = sel.value;
    sel.innerHTML = '';
    labels.forEach(function (label, i) {
        var o = document.createElement('option');
        o.value = i;
        o.textContent = label;
        if (style) o.style.color = style[i];
        sel.appendChild(o);
    });
    if (v !== '') sel.value = v;
}

// the rows of a table.xml, one per tag, or null when there is none
function parseTable(xml) {
    if (!xml) return null;
    var doc = new DOMParser().parseFromString(xml, 'text/xml');
    if (doc.getElementsByTagName('parsererror').length) return null;
    var rows = [], n = doc.documentElement.children;
    for (var i = 0; i < n.length; i++) rows.push({tag: n[i].tagName, value: n[i].textContent});
    return rows;
}

// the rows of a table.xml that the device sent; the page's #state says when it sent none
function received(xml) {
    var rows = parseTable(xml);
    $('state').textContent = rows ? '' : L.na;
    return rows;
}

function isReading(row) { return row.value.trim() !== '' && !isNaN(row.value); }

// demo mode: the page makes its own table
var demoStep = 0;
var demoSet = {interval: '1', alarm: '0'};
function demoXml() {
    var x = '<renesas_tla>\n<name>Demo</name>\n';
    demoStep++;
    for (var c = 1; c <= 4; c++) {
        x += '<ch' + c + '>' + (10 * c + 5 * Math.sin(demoStep / 4 + c)).toFixed(1) + '</ch' + c + '>\n';
    }
    for (var k in demoSet) x += '<' + k + '>' + demoSet[k] + '</' + k + '>\n';
    return x + '</renesas_tla>';
}

// asks the device for its table now and every few seconds; in demo mode the page answers itself
function poll() {
    var tick = function () { if (demo) rcvExecGet(demoXml()); else if (window.Android) Android.xmlGet(); };
    tick();
    setInterval(tick, 3000);
}
// the demo goes on in the pages that the readings pages link to: window.name keeps it, the list clears it
function startDemo() {
    demo = true;
    window.name = 'demo';
    rcvExecGet(demoXml());
}

document.addEventListener('DOMContentLoaded', function () { initText((navigator.language || 'en').slice(0, 2)); });
