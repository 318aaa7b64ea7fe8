/*
 * Keeps one row per participant in a per-project table, using MySQL-style SQL (backtick quoting,
 * `show columns`, `IF()`). Each public method takes its own connection from the DataSource, runs
 * its statements and closes the connection in `finally`. SQLExceptions are printed and swallowed,
 * so a failed call returns its default (`false`, or no change). `init` creates the table with `__`
 * system columns, and `registerColumns` adds narrow data columns. `write` first widens columns to
 * fit the user's values, then updates the row matched by `__id`; `read` copies that row back into
 * the user.
 */
package de.branolix.qtafi4.persistence;

import de.branolix.qtafi4.auth.Authentication;
import de.branolix.qtafi4.data.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

public class SQLCommunicator {
	/**
	 * Column names with this prefix belong to the system columns created in `init`;
	 * `registerColumns`, `write` and both `modifyColumns` skip them when handling data columns.
	 */
	public static final String SYSTEM_PREFIX = "__";
	/**
	 * Column types in widening order: data columns start as type 1 and `modifyColumns` only ever
	 * moves them to type 2 or type 3.
	 */
	public static final String DB_TYPE_1 	= "VARCHAR(2)";
	public static final String DB_TYPE_2	= "VARCHAR(20)";
	public static final String DB_TYPE_3	= "TEXT";
	
	/**
	 * Lengths that match the two VARCHAR sizes above; `modifyColumns` compares value lengths
	 * against them to pick the next type.
	 */
	public static final int DB_TYPE_LEN_1 = 2;
	public static final int DB_TYPE_LEN_2 = 20;

	public final DataSource datasource;
   
	  
    public SQLCommunicator(DataSource datasource) { 
    	this.datasource = datasource;
    }
    
    /**
     * Returns the project name unchanged, so the table is named after the project; every statement
     * wraps it in backticks.
     */
    private String getTable(String project) {
    	return project;
    }
    
    @SuppressWarnings("resource")
	public boolean existsCredentials(String credentials, String projectname) {
    	// `"-9"` is the marker `read` stores for NULL columns and `write` stores for blank values,
    	// so it is rejected as credentials along with null and empty strings.
    	if (credentials == null) return false;
    	if (credentials.equals("-9")) return false;
    	if (credentials.length()<1)	return false;
    	
    	boolean 				res = false;
    	PreparedStatement 		pstmt = null;
    	
    	Connection connection = null;
    	try {
    		connection = datasource.getConnection();
	    	pstmt = connection.prepareStatement("select __pin from `" + getTable(projectname) + "` where __pin=?");
	    	pstmt.setString(1, credentials);
	    	
	        ResultSet rs = pstmt.executeQuery();
	        // Any matching row is enough; the selected value itself is not read.
	        if (rs.next())
	        {
	        	res = true;
	        }
	        rs.close();
            pstmt.close();
        } catch (SQLException ex) {
        	ex.printStackTrace();
		} finally {
			try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		}
    	// Stays `false` when the query throws, so a database error looks the same as unknown
    	// credentials.
    	return res;
    }
	
    @SuppressWarnings("resource")
	public boolean existsID(Authentication data, String projectname) {
    	boolean res = false;
    	PreparedStatement pstmt = null;
    	
    	Connection connection = null;
    	try {
    		connection = datasource.getConnection();
	    	pstmt = connection.prepareStatement("select * from `" + getTable(projectname) + "` where __id=?");
	    	pstmt.setString(1, data.getId().toString());
	    	
	        ResultSet rs = pstmt.executeQuery();
	        if (rs.next())
	        {
	        	res = true;
	        }
	        rs.close();
            pstmt.close();
        } catch (SQLException ex) {
        	ex.printStackTrace();
		} finally {
			try { if (connection != null) connection.close(); } catch (SQLException e) {}
		  }
    	return res;
    }
    
	public void appendID(Authentication data, String projectname) {
		PreparedStatement pstmt = null;
		
		Connection connection = null;
		try {
			connection = datasource.getConnection();
			// A new row starts with `__logins` and `__updatecount` at 1 and both page columns at
			// -1, with timestamps set by the database; `__language` is left for `write`.
			pstmt = connection.prepareStatement("insert into `" + getTable(projectname) + "` "
	    			+ "(__id, __pin, __inited, __lastchange, __maxaccessedpage, __logins, __lastaccessedpage, __updatecount) values (?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, -1, 1, -1, 1)");
			
			pstmt.setString(1, data.getId().toString());
			pstmt.setString(2, data.getCredentials());
			
			pstmt.executeUpdate();
			pstmt.close();
	    } catch (SQLException ex) {
	    	ex.printStackTrace();
		} finally {
			try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		  }
	}
	
	@SuppressWarnings("resource")
	public void updateID(Authentication data, String projectname) {
		PreparedStatement 		pstmt = null;
    	
		String pin = data.getCredentials();
		// These checks only print a message; the update below still runs with the same pin.
		if (pin==null) System.err.println("PIN null");
		else if (pin.equals("-9")) System.err.println("PIN -0");
		else if (pin.length()<1)	System.err.println("PIN too short");

		System.out.println("Update id " + data.getId());
		
    	Connection connection = null;
    	try {
    		connection = datasource.getConnection();
    		// The row is found by `__pin`, and `__id` is replaced with the current id; if no row
    		// has that pin, nothing changes and no error is raised.
    		pstmt = connection.prepareStatement("update `" + getTable(projectname) + "` "
    												+ "set __id=?, __logins=__logins+1, __lastchange=CURRENT_TIMESTAMP where __pin=?");
    		pstmt.setString(1, data.getId());
    		pstmt.setString(2, pin);
    		pstmt.executeUpdate();
            pstmt.close();
		} catch (SQLException ex) {
	    	ex.printStackTrace();
	    } finally {
    		try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		  }
	}
	
	// Intentionally empty.
	public void writeMeta(Authentication data, String projectname) {
		
	}
	
	@SuppressWarnings("resource")
	public void registerColumns(ColumnRegistry reg, String table) {
		Statement st = null;
		
		Connection connection = null;
		try {
			connection = datasource.getConnection();
			Vector<String> existingfields = new Vector<String>();
			
			st = connection.createStatement();
	        // Existing column names are collected first so that only missing ones are added.
	        ResultSet rs = st.executeQuery("show columns from `" + getTable(table) + "`");
		    while(rs.next())
		    	existingfields.add(rs.getString("Field"));
		    rs.close();
		    
		    Vector<String> varstoadd = new Vector<String>();
		    // A name is skipped if it is a system name, already present, already queued, blank, or
		    // fails `isValidColumn`.
		    for (String field : reg.getColumns()) {
		    	if (field.startsWith(SYSTEM_PREFIX))
		    		continue;
		    	if (existingfields.contains(field))
		    		continue;
		    	if (varstoadd.contains(field))
		    		continue;
		    	if (!(field.trim().length()>0))
		    		continue;
		    	if (!isValidColumn(field))
		    		continue;
			    // New columns always start at the narrowest type; `write` widens them later
			    // through `modifyColumns` when longer values arrive.
			    varstoadd.add("`" + field + "` " + DB_TYPE_1);
			}
	        if (varstoadd.size()>0)
	        	st.executeUpdate("alter table `" + getTable(table) + "` add (" + joinStatements(varstoadd, ",") + ")");
	        st.close();
	    } catch (SQLException ex) {
	    	ex.printStackTrace();
		} finally {
			try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		  }
	}
	
	/**
	 * Copies every non-BLOB column of the row matching the user's id into the user, system columns
	 * included; if no row matches, the user is left unchanged.
	 */
	public void read(User data, String projectname) {
		PreparedStatement pstmt = null;
		
		Connection connection = null;
		try {
			connection = datasource.getConnection();
			pstmt = connection.prepareStatement("select * from `" + getTable(projectname) + "` where __id=?");
			pstmt.setString(1, data.getId());
	        ResultSet rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int cols = rsmd.getColumnCount();
			if (rs.next()) {
				for (int i = 1; i <= cols; i++) {
					String name = rsmd.getColumnName(i);

					int type = rsmd.getColumnType(i);
					// every column except BLOBs is read as a string
					if (type != java.sql.Types.BLOB) {
						String value = rs.getString(i);
		                if (value != null) {
		                	data.setValue(name, value);
		                } else {
		                	// SQL NULL is stored as `"-9"`, the same marker `write` uses for blank
		                	// input.
		                	data.setValue(name, "-9");
		                }
					}
				}
			}
			rs.close();
            pstmt.close();
		} catch (SQLException ex) {
	    	ex.printStackTrace();
	    } finally {
    		try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		  }
	}
	
	public void write(User user, String project) {

		// Columns are widened before the update so longer values fit. The returned list holds the
		// column names read before widening, and only keys in it are written.
		Vector<String> dbvars = modifyColumns(user, project);
		
		Vector<String> updatevars = new Vector<String>();
		Vector<String> updatevals = new Vector<String>();
		Set<String> keys = user.toMap().keySet();
		for (String key : keys) {
			// only save these information, that can be saved
			if (!dbvars.contains(key))
				continue;
			String val = Objects.toString(user.getValue(key), null);

			if (!isValidColumn(key)) {
				continue;
			}
			if (key.startsWith(SYSTEM_PREFIX)) { 
				// system columns are not written here
				continue;
			}
			if (val==null) //Data might not be already set!
				continue;
				
			// Blank values are written as `"-9"` instead of an empty string.
			if (val.trim().length()==0) {
				updatevars.add(key);
				updatevals.add("-9");
				continue;
			}
			
			updatevars.add(key);
			updatevals.add(val);
		} // extract values from user and write them into the database into the specific column
		
		PreparedStatement pstmt = null;
		
		Connection connection = null;
		try {
			connection = datasource.getConnection();
			// `__language` is added here because system keys are filtered out of the loop above.
			updatevars.add("__language");
			updatevals.add(user.getValue("__language").toString());
			
			if (updatevars.size()>0) {
				// A page above 0 is saved as the last accessed page. `__maxaccessedpage` keeps the
				// larger of the stored value and the page: stored 3, page 5 gives 5; stored 3,
				// page 0 keeps 3; stored -1, page 0 gives 0.
				int page = user.getIntValue("__page");
				if (page>0) {
					updatevars.add("__lastaccessedpage");
					updatevals.add(Integer.toString(page));
				}
				
				pstmt = connection.prepareStatement("update `" + getTable(project) + "` set " 
						 + joinIntoPreparedStatement(updatevars) + ", __lastchange=CURRENT_TIMESTAMP, __updatecount=__updatecount+1 "
						 + ",__maxaccessedpage=IF(__maxaccessedpage<" + page + "," + page + ",__maxaccessedpage) where __id=?");
				// Parameters follow the order of `updatevars`, matching the placeholders built by
				// `joinIntoPreparedStatement`; each value is trimmed, and the id fills the last
				// placeholder after the list.
				for (int i=0; i<updatevals.size(); i++) {
					pstmt.setString(i+1, updatevals.get(i).trim());
				}
				pstmt.setString(updatevals.size()+1, user.getId().toString()); // where id=?
				pstmt.executeUpdate();
				pstmt.close();
			}
		} catch (SQLException ex) {
	    	ex.printStackTrace();
	    } finally {
	    	try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		  }
	}//write
	
	/**
	 * Widens a column when a user value no longer fits. A VARCHAR(2) column with a 5-character
	 * value becomes VARCHAR(20), and with a 20-or-longer value it becomes TEXT. A VARCHAR(20)
	 * column becomes TEXT only above 20 characters, so exactly 20 stays. Types are compared
	 * ignoring case. Returns the column names as read before any change; if the read fails
	 * partway, it returns what was collected so far.
	 */
	private Vector<String> modifyColumns(User user, String table) {
		Statement st = null;
		Vector<String> available_columns = new Vector<String>();
		
		Connection connection = null;
		try {
			connection = datasource.getConnection();
			Map<String, String> fields = new HashMap<String, String>();
			Vector<String> alter = new Vector<String>();
			st = connection.createStatement();
			ResultSet rs = st.executeQuery("show columns from `" + getTable(table) + "`");
			while(rs.next())
		    {
				fields.put(rs.getString("Field"), rs.getString("Type"));
				available_columns.add(rs.getString("Field"));
		    }
		    rs.close();
		    
			Iterator<String> i = user.toMap().keySet().iterator();
			while (i.hasNext())
			{
				String key = i.next();
				if (key.startsWith(SYSTEM_PREFIX)) 
					continue;
				String val = Objects.toString(user.getValue(key), null);
				
				if (val!=null && fields.containsKey(key)) {
					if (fields.get(key).equalsIgnoreCase(DB_TYPE_1)) {
						if (!key.startsWith(SYSTEM_PREFIX) && val.length()>DB_TYPE_LEN_1) {
							if (val.length() < DB_TYPE_LEN_2) {
								alter.add("modify `" + key + "` " + DB_TYPE_2);
							} else {
								alter.add("modify `" + key + "` " + DB_TYPE_3);
							}
						}
					} else if (fields.get(key).equalsIgnoreCase(DB_TYPE_2)) {
						if (val.length() > DB_TYPE_LEN_2) {
							alter.add("modify `" + key + "` " + DB_TYPE_3);
						}
					}
				}
			}
	        if (alter.size()>0) {
	        	// All changes are sent as one ALTER, e.g. ``alter table `p` modify `a`
	        	// VARCHAR(20),modify `b` TEXT``.
	        	st.executeUpdate("alter table `" + getTable(table) + "` " + joinStatements(alter, ","));
	        }
	        st.close();
	    } catch (SQLException ex) {
	    	ex.printStackTrace();
	    } finally {
	    	try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		  }
		return available_columns;
	}
	
	/**
	 * Applies the same widening rules as the `User` version to a plain string map, returning
	 * nothing.
	 */
	private void modifyColumns(HashMap<String, String> data, String table) {
		Statement st = null;
		
		Connection connection = null;
		try {
			connection = datasource.getConnection();
			Map<String, String> fields = new HashMap<String, String>();
			Vector<String> alter = new Vector<String>();
			st = connection.createStatement();
			ResultSet rs = st.executeQuery("show columns from `" + getTable(table) + "`");
			while(rs.next())
		    {
				fields.put(rs.getString("Field"), rs.getString("Type"));
		    }
		    rs.close();
		    
			Iterator<String> i = data.keySet().iterator();
			while (i.hasNext())
			{
				String key = i.next();
				if (key.startsWith(SYSTEM_PREFIX)) continue;
				String val = data.get(key);
				
				if (val!=null && fields.containsKey(key)) {
					if (fields.get(key).equalsIgnoreCase(DB_TYPE_1)) {
						if (!key.startsWith(SYSTEM_PREFIX) && val.length()>DB_TYPE_LEN_1) {
							if (val.length() < DB_TYPE_LEN_2) {
								alter.add("modify `" + key + "` " + DB_TYPE_2);
							} else {
								alter.add("modify `" + key + "` " + DB_TYPE_3);
							}
						}
					} else if (fields.get(key).equalsIgnoreCase(DB_TYPE_2)) {
						if (val.length() > DB_TYPE_LEN_2) {
							alter.add("modify `" + key + "` " + DB_TYPE_3);
						}
					}
				}
			}
	        if (alter.size()>0) {
	        	st.executeUpdate("alter table `" + getTable(table) + "` " + joinStatements(alter, ","));
	        }
	        st.close();
	    } catch (SQLException ex) {
	    	ex.printStackTrace();
	    } finally {
	    	try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		  }
	}
	
	/**
	 * Defines the system columns every other method relies on: `__n` is an auto-increment key,
	 * `__pin` and `__id` locate rows, and the rest are counters and timestamps.
	 */
	public void init(String project) {
		Vector<String> fields = new Vector<String>();
		Statement st = null;
		
		fields.add("__n INT PRIMARY KEY NOT NULL AUTO_INCREMENT");
		fields.add("__pin CHAR(50)");
		fields.add("__id CHAR(100)");
		fields.add("__inited DATETIME");
		fields.add("__lastchange DATETIME");
		fields.add("__lastaccessedpage INT");
		fields.add("__maxaccessedpage INT");
		fields.add("__logins INT");
		fields.add("__updatecount INT");
		fields.add("__language CHAR(10)");
		
		Connection connection = null;
		try {
			connection = datasource.getConnection();
			st = connection.createStatement();
			// `if not exists` makes repeated calls leave an existing table and its added data
			// columns untouched.
			st.executeUpdate("create table if not exists `" + getTable(project) + "` (" + joinStatements(fields, ",") 
					+ ") CHARACTER SET utf8");
			st.close();
		} catch (SQLException ex) {
	    	ex.printStackTrace();
	    } finally {
	    	try {
				if (connection != null) connection.close();
			} catch (SQLException e) {
			}
		  }
	}
	
	 /**
	  * Builds the SET list for a prepared update, e.g. `[a, b]` gives ``"`a`=?, `b`=?"``; an empty
	  * vector gives an empty string.
	  */
	 private static String joinIntoPreparedStatement(Vector<String> values) {
		StringBuffer sb = new StringBuffer();
		int len = values.size();
		for (int i = 0; i < len; i++) {
			sb.append("`" + values.get(i) + "`=?");
			if (i < len - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	 }
	
	/**
	 * Wraps each name in backticks and joins them, e.g. `[a, b]` with `","` gives ``"`a`,`b`"``.
	 */
	private static String joinAddVariables(Vector<String> values, String delimiter) {
		StringBuffer sb = new StringBuffer();
		int len = values.size();
		for (int i = 0; i < len; i++) {
			sb.append("`" + values.get(i) + "`");
			if (i < len - 1) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	 }
	/**
	 * Joins the pieces as they are, without quoting; an empty vector gives `""` and one element
	 * gives that element alone.
	 */
	private static String joinStatements(Vector<String> values, String delimiter) {
		StringBuffer sb = new StringBuffer();
		int len = values.size();
		for (int i = 0; i < len; i++) {
			sb.append(values.get(i));
			if (i < len - 1) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	 }
	
	/**
	 * The whole name must be 1 to 30 word characters (letters, digits, underscore), so `"my col"`
	 * or a 31-character name fails.
	 */
	private static boolean isValidColumn(String col) {
		return col.matches("\\w{1,30}");
	}
}
