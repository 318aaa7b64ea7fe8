// Client side of EditorHTMLComposite (remote type "Editorhtmlcomposite"): shows the questionnaire
// preview, reports clicks on its pages and questions (elements with a "uid" attribute) and
// scrolls to the one selected in the tree.
(function() {
  'use strict';

  rap.registerTypeHandler( "Editorhtmlcomposite", {
    factory : function( properties ) {
      return new Editorhtmlcomposite( properties );
    },
    destructor : "destroy",
    properties : [ "html", "scrollTo" ],
    events : [ "singleclick", "dblclick" ]
  } );

  function Editorhtmlcomposite( properties ) {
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

  Editorhtmlcomposite.prototype = {

    setHtml : function( html ) {
      this.element.innerHTML = html;
    },

    setScrollTo : function( uid ) {
      var nodes = this.element.querySelectorAll( "[uid]" );
      for( var i = 0; i < nodes.length; i++ ) {
        if( nodes[ i ].getAttribute( "uid" ) === uid ) {
          nodes[ i ].scrollIntoView();
          return;
        }
      }
    },

    // Clicks outside any page or question are not reported.
    notify : function( type, event ) {
      for( var node = event.target; node && node !== this.element; node = node.parentNode ) {
        if( node.getAttribute && node.getAttribute( "uid" ) ) {
          rap.getRemoteObject( this ).notify( type, { "uid" : node.getAttribute( "uid" ) } );
          return;
        }
      }
    },

    destroy : function() {
      if( this.element.parentNode ) {
        this.element.parentNode.removeChild( this.element );
      }
    }

  };

}());
