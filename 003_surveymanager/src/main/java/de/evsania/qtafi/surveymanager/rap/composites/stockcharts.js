// Client side of StockChartComposite (remote type "StockCharts"): a c3 line chart over time.
// chartdata is a c3 "data" object in JSON whose x column holds times in milliseconds.
(function() {
  'use strict';

  rap.registerTypeHandler( "StockCharts", {
    factory : function( properties ) {
      return new StockCharts( properties );
    },
    destructor : "destroy",
    properties : [ "chartdata", "title" ]
  } );

  function StockCharts( properties ) {
    var that = this;
    this.parent = rap.getObject( properties.parent );
    this.element = document.createElement( "div" );
    this.element.style.width = "100%";
    this.element.style.height = "100%";
    this.parent.append( this.element );
    this.chartdata = null;
    this.title = "";
    this.chart = null;
    this.onRender = function() {
      that.render();
    };
    this.onResize = function() {
      that.layout();
    };
    this.parent.addListener( "Resize", this.onResize );
    // The chart is built once the message is processed and the element is in the page.
    rap.on( "render", this.onRender );
  }

  StockCharts.prototype = {

    setChartdata : function( chartdata ) {
      this.chartdata = chartdata;
      this.dirty = true;
    },

    setTitle : function( title ) {
      this.title = title;
      this.dirty = true;
    },

    render : function() {
      if( !this.dirty || this.chartdata === null || !this.element.parentNode ) {
        return;
      }
      this.dirty = false;
      if( this.chart ) {
        this.chart.destroy();
      }
      var area = this.parent.getClientArea();
      this.chart = c3.generate( {
        bindto : this.element,
        size : { width : area[ 2 ], height : area[ 3 ] },
        title : { text : this.title },
        data : JSON.parse( this.chartdata ),
        axis : {
          x : { type : "timeseries", tick : { format : "%Y-%m-%d" } }
        }
      } );
    },

    layout : function() {
      if( this.chart ) {
        var area = this.parent.getClientArea();
        this.chart.resize( { width : area[ 2 ], height : area[ 3 ] } );
      }
    },

    destroy : function() {
      rap.off( "render", this.onRender );
      this.parent.removeListener( "Resize", this.onResize );
      if( this.chart ) {
        this.chart.destroy();
      }
      if( this.element.parentNode ) {
        this.element.parentNode.removeChild( this.element );
      }
    }

  };

}());
