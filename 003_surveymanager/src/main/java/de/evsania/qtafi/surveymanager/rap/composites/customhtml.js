// Client side of HTMLComposite (remote type "Customhtml"): shows an HTML fragment in its parent
// composite and reports clicks with the uid of the nearest element carrying a "uid" attribute.
(function() {
  'use strict';

  rap.registerTypeHandler( "Customhtml", {
    factory : function( properties ) {
      return new Customhtml( properties );
    },
    destructor : "destroy",
    properties : [ "html", "scrollTo" ],
    events : [ "singleclick", "dblclick" ]
  } );

  function Customhtml( properties ) {
    var that = this;
    this.element = document.createElement( "div" );
    this.element.style.position = "absolute";
    this.element.style.left = "0px";
    this.element.style.top = "0px";
    this.element.style.width = "100%";
    this.element.style.height = "100%";
    this.element.style.overflow = "auto";
    this.element.addEventListener( "click", function( event ) {
      that.notify( "singleclick", event );
    } );
    this.element.addEventListener( "dblclick", function( event ) {
      that.notify( "dblclick", event );
    } );
    rap.getObject( properties.parent ).append( this.element );
  }

  Customhtml.prototype = {

    // jQuery's html() also runs the scripts of the fragment (the report charts).
    setHtml : function( html ) {
      $( this.element ).html( html );
    },

    setScrollTo : function( uid ) {
      var target = findByUid( this.element, uid );
      if( target ) {
        target.scrollIntoView();
      }
    },

    notify : function( type, event ) {
      var uid = "";
      for( var node = event.target; node && node !== this.element; node = node.parentNode ) {
        if( node.getAttribute && node.getAttribute( "uid" ) ) {
          uid = node.getAttribute( "uid" );
          break;
        }
      }
      rap.getRemoteObject( this ).notify( type, { "uid" : uid } );
    },

    destroy : function() {
      if( this.element.parentNode ) {
        this.element.parentNode.removeChild( this.element );
      }
    }

  };

  function findByUid( root, uid ) {
    var nodes = root.querySelectorAll( "[uid]" );
    for( var i = 0; i < nodes.length; i++ ) {
      if( nodes[ i ].getAttribute( "uid" ) === uid ) {
        return nodes[ i ];
      }
    }
    return null;
  }

}());
