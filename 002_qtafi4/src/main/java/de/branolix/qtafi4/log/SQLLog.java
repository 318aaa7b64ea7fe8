/*
 * Writes request events as rows in a per-project log table through a JDBC DataSource and counts
 * them. init creates the table if it is absent. logIncident, logRequest and logVerbose each insert
 * one row with session id, URI, client IP and incident type, and they differ in which extra
 * columns they fill. getIncidentCount counts the rows of one type from the caller's IP. Each
 * method opens and closes its own connection and prints an SQLException instead of throwing it.
 */
package de.branolix.qtafi4.log;

import de.branolix.qtafi4.QMLRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.DataSource;

public class SQLLog {
	/**
	 * Source of a fresh connection for each method call.
	 */
	private final DataSource datasource;

    public SQLLog(DataSource datasource) {
        this.datasource = datasource;
    }

    /**
     * Project "demo" gives "demo.log"; inside the backticks used by every statement the dot is
     * part of one table name, not a schema separator.
     */
    private String getTable(String pr){
        return (pr+".log");
    }
    
    private String getIPAddress(QMLRequest request) {
    	return request.getHttpRequest().getRemoteAddr();
    }

    private String stringifyRequest(QMLRequest request) {
        return request.toString();
    }

    /**
     * Reads __requestpage straight from the HTTP request, so "3" gives 3, while a missing or
     * non-numeric value such as "abc" gives -9.
     */
    private int getPage(QMLRequest request) {
        String requestpage =request.getHttpRequest().getParameter("__requestpage");
        if (requestpage==null) return -9;
        try {
            return Integer.parseInt(requestpage);
        } catch(Exception e) {
            return -9;
        }

    }

	/**
	 * The only insert that fills phase together with requestpage; its request column gets
	 * request.toString().
	 */
	public void logIncident(QMLRequest request, IncidentType incident, Phase phase, String projectname) {
        PreparedStatement pstmt = null;
        Connection connection = null;
        try {
            connection = datasource.getConnection();
            pstmt = connection.prepareStatement(
            		"insert into `" + getTable(projectname)+"` "+
                    "(sessionid, originated, request, path, ip, incidenttype, phase, requestpage, qmlfile) " +
                    "values (?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?, ?)");
            pstmt.setString(1, request.getSessionId());
            pstmt.setString(2, request.toString());
            pstmt.setString(3, request.getHttpRequest().getRequestURI());
            pstmt.setString(4, getIPAddress(request));
            pstmt.setShort(5, incident.getValue());
            pstmt.setShort(6, phase.getValue());
            pstmt.setInt(7, getPage(request));
            pstmt.setString(8, request.getRequestfile());
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Runs on success and on failure; connection is still null only when getConnection
                // itself failed.
                if (connection != null) connection.close();
            } catch (SQLException ex) {
            	ex.printStackTrace();
            }
        }
	}

    /**
     * Stores an empty request text and always the INFO type; phase and message are left out of the
     * insert, so they take the table default.
     */
    public void logRequest(QMLRequest request, String projectname) {
        PreparedStatement pstmt = null;
        Connection connection = null;
        try {
            connection = datasource.getConnection();
            pstmt = connection.prepareStatement(
            		"insert into `" + getTable(projectname)+"` " +
                    "(sessionid, originated, request, path, ip, incidenttype, requestpage, qmlfile) values (?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?)");
            pstmt.setString(1, request.getSessionId());
            pstmt.setString(2, "");
            pstmt.setString(3, request.getHttpRequest().getRequestURI());
            pstmt.setString(4, getIPAddress(request));
            pstmt.setShort(5, IncidentType.INFO.getValue());
            pstmt.setInt(6, getPage(request));
            pstmt.setString(7, request.getRequestfile());
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (SQLException ex) {
            	ex.printStackTrace();
            }
        }
    }

	/**
	 * Records the free-text message with the INFO type; requestpage is not filled in this insert.
	 */
	public void logVerbose(QMLRequest request, String message, Phase phase, String projectname) {
        PreparedStatement pstmt = null;
        Connection connection = null;
        try {
            connection = datasource.getConnection();
            pstmt = connection.prepareStatement(
            		"insert into `" + getTable(projectname)+"` " +
                    "(sessionid, originated, request, path, ip, incidenttype, message, qmlfile) values (?, CURRENT_TIMESTAMP, ?, ?, ?, ?, ?, ?)");
            pstmt.setString(1, request.getSessionId());
            pstmt.setString(2, request.toString());
            pstmt.setString(3, request.getHttpRequest().getRequestURI());
            pstmt.setString(4, getIPAddress(request));
            pstmt.setShort(5, IncidentType.INFO.getValue());
            pstmt.setString(6, message);
            pstmt.setString(7, request.getRequestfile());
            pstmt.executeUpdate();
            pstmt.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (SQLException ex) {
            	ex.printStackTrace();
            }
        }
	}

	/**
	 * Matches only incident type and IP, so rows from every session and page are counted together.
	 */
	public int getIncidentCount(QMLRequest request, IncidentType incident, String projectname) {
        PreparedStatement pstmt = null;
        int count=0;
        Connection connection = null;
        try {
            connection = datasource.getConnection();
            pstmt = connection.prepareStatement(
            		"select count(*) from `"+ getTable(projectname)+"`"+
            		" where incidenttype=?"+
            		" AND ip=?");
            pstmt.setShort(1, incident.getValue());
            pstmt.setString(2, getIPAddress(request));
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()){
            	count=rs.getInt(1);
            }
            rs.close();
            pstmt.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (SQLException ex) {
            	ex.printStackTrace();
            }
        }
        // Stays 0 when the query yields no row or throws an SQLException.
        return count;
	}    
    
	
	/**
	 * Must run for a project before any logging method, otherwise the inserts fail on the missing
	 * table and are only printed. Because of "if not exists", a table that already exists is left
	 * as it is, even when its columns differ from this list.
	 */
	public void init(String project) {
		java.util.Vector<String> fields=new java.util.Vector<String>();
		Statement st = null;
		fields.add("logid INT PRIMARY KEY NOT NULL AUTO_INCREMENT");
		fields.add("sessionid CHAR(100)");
		fields.add("originated DATETIME");
		fields.add("request TEXT");
		fields.add("query TEXT");
		fields.add("path VARCHAR(200)");
		fields.add("ip CHAR(20)");
		fields.add("incidenttype INT");
		fields.add("requestpage INT");
        fields.add("qmlfile VARCHAR(100)");
        fields.add("phase INT");
        fields.add("message TEXT");
		Connection connection = null;
		try {
            connection = datasource.getConnection();
			st = connection.createStatement();
			// For project "demo" this runs: create table if not exists `demo.log` (logid INT
			// PRIMARY KEY ..., ..., message TEXT) CHARACTER SET utf8.
			st.executeUpdate("create table if not exists `"+getTable(project)+"` ("+joinStatements(fields, ",")+") CHARACTER SET utf8");
            st.close();
		} catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
	}

    /**
     * Puts the delimiter only between elements: ["a","b","c"] with "," gives "a,b,c", one element
     * gives it unchanged, and an empty vector gives "".
     */
    private static String joinStatements(Vector<String> v, String delimiter) {
    	StringBuffer b=new StringBuffer();
    	int len=v.size();
    	for (int i=0;i<len;i++) {
    		b.append(v.get(i));
    		if (i<len-1) b.append(delimiter);
    	}
    	return b.toString();
    }
	
}
