// PhantomJS script of the Word export, run in the export folder as: phantomjs render.js <taskid>
// The file <taskid> holds a chart's c3 configuration (bound to '#<taskid>'); the chart is drawn in
// export.html and written to <taskid>.png, which POIDocument then puts into the document.
var system = require('system');
var fs = require('fs');
var page = require('webpage').create();
var taskid = system.args[1];
var config = fs.read(taskid);

page.open('export.html', function(status) {
  if (status !== 'success') {
    console.log('export.html not loaded');
    phantom.exit(1);
    return;
  }
  var size = page.evaluate(function(taskid, config) {
    var chart = document.createElement('div');
    chart.id = taskid;
    chart.style.display = 'inline-block';
    document.body.appendChild(chart);
    var options = eval('(' + config + ')');
    options.transition = { duration: 0 };
    c3.generate(options);
    return { width: chart.offsetWidth, height: chart.offsetHeight };
  }, taskid, config);
  page.viewportSize = size;
  page.clipRect = { top: 0, left: 0, width: size.width, height: size.height };
  page.render(taskid + '.png');
  phantom.exit(0);
});
