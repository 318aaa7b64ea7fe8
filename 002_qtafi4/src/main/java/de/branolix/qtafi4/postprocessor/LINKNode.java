/*
 * Replaces a LINK element with a button whose onclick navigates to the to address with a query
 * built from user data. encryptdata joins the key=value pairs and URL-encodes the whole string
 * after a ?~ prefix, while data encodes each value separately. encryptdata wins when both are
 * present; with neither, the element stays in place.
 */
package de.branolix.qtafi4.postprocessor;

import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.data.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import org.w3c.dom.Element;

public class LINKNode extends PostprocessorNode {

	public LINKNode() {
		super("LINK");
	}

	/**
	 * Turns any value, null included, into text with String.valueOf and URL-encodes it. UTF-8 is
	 * always supported, so the checked exception is only rethrown unchecked.
	 */
	private static String encodeParam(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void process(Element n, QMLRequest request, User data) {
		document=n.getOwnerDocument(); 
		
		Element replace=document.createElement("input");
		
		if (n.hasAttribute("style")) 
		{
			replace.setAttribute("style",n.getAttribute("style"));
		}
		if (n.hasAttribute("text")) 
		{	
			replace.setAttribute("value",n.getAttribute("text"));
		}
		String to="";
		if (n.hasAttribute("to")) 
		{	
			to=n.getAttribute("to");
		}
		Vector<String> datas=new Vector<String>();
		if (n.hasAttribute("encryptdata")) 
		{
			String attr= n.getAttribute("encryptdata");
	      //key=value entries are delimited with a pipe ( | )		
			String[] parts = attr.split("\\|");
	    
      for( String k : parts){
        // Each pipe-separated entry needs an equals sign, or indexOf returns -1 and substring
        // throws. $__project, $__pin and $__id insert the project name, the stored pin and the
        // user id. Any other value looks up the stored value under the key itself, not under the
        // value text.
        String key=k.substring(0,k.indexOf("="));
        String val=k.substring(k.indexOf("=")+1, k.length());
        if (val.equals("$__project")) {
				datas.add(key+"="+	request.getProjectConfiguration().getProjectName());} else
        if (val.equals("$__pin")) {
            datas.add(key+"="+	data.getValue("__pin"));} else
				if (val.equals("$__id")) {
					datas.add(key+"="+data.getId());
				} else {  // saved variable
	       	datas.add(key+"="+data.getValue(key));
				}
      }
      
      String adata = "";
      for( int i = 0; i <datas.size(); i++ ){
    	  adata += datas.get(i);
    	  if( i < datas.size() -1 )adata += "&";}
    	  
		  String crypt = adata;

        // Example: p=$__project|a=x, with project demo and a stored a of 3, gives p=demo&a=3,
        // which is sent as ?~p%3Ddemo%26a%3D3.
        String encoded = "";
        try {
            encoded = URLEncoder.encode( crypt, "UTF-8" );
        } catch (Exception e) {
           e.printStackTrace();
        }
        replace.setAttribute("type","button");
        replace.setAttribute("onclick","document.location.href='"+to+"?~"+encoded+"';");
        n.getParentNode().replaceChild(replace, n);
			}
		else
	    {
				if (n.hasAttribute("data")) 
				{
					String attr= n.getAttribute("data");
		      String[] parts = attr.split("\\|");
    		  for( String k : parts){
    		       String key=k.substring(0,k.indexOf("="));
    		       String val=k.substring(k.indexOf("=")+1, k.length());
    		       if (val.equals("$__project")) {
    							// Here keys go in unencoded and only values pass through
    							// encodeParam, so the same example yields ?p=demo&a=3 with its
    							// separators intact.
    							datas.add(key+"="+	encodeParam(request.getProjectConfiguration().getProjectName()));} else
    		       if (val.equals("$__pin")) {
    		           datas.add(key+"="+	encodeParam(data.getValue("__pin")));} else
    						if (val.equals("$__id")) {
    									datas.add(key+"="+encodeParam(data.getId()));
    								} else {  // saved variable
    			       	datas.add(key+"="+encodeParam(data.getValue(key)));
    						}
    		      }
    		  String adata = "";	 
    		  for( int i = 0; i <datas.size(); i++ ){
    			  adata += datas.get(i);
    		      if( i < datas.size() -1 )adata += "&";}
        		  System.out.println("data "+data);
    		  replace.setAttribute("type","button");
    		  replace.setAttribute("onclick","document.location.href='"+to+"?"+adata+"';");
    		  n.getParentNode().replaceChild(replace, n);

				}  
	    }
	}
	
}
