/*
 * Reads and writes question rows of the `__library` table through the pooled BasicDataSource
 * stored as the application attribute datasource. Each method takes its own connection and closes
 * it in finally. BuidTree adds one tree item per visible row and stores the row id on it.
 * GetQuestion, UpdateQuestion and DeleteQuestion take such an id to load, rewrite or remove a row,
 * and InsertQuestion adds new rows with an owner and a visibility.
 */
package de.evsania.qtafi.surveymanager.util;

import de.evsania.qtafi.surveymanager.model.LibQuestion;
import de.branolix.qtafi4.db.QuestionDBImpl;
import de.branolix.qtafi4.model.Question;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class LibraryUtils {
	
	/**
	 * These are the values written to the public column; BuidTree shows rows with public 1 to
	 * every account.
	 */
	public static final int PUBLIC = 1;
	public static final int PRIVATE = 0;
	
	public static void BuidTree(Tree librarytree,TreeItem parent,int accountid) {
		

		final BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		 Connection con = null;
		 PreparedStatement pst;
		 try {
			 
			 
		            con = ds.getConnection();
		            
		            // Rows owned by accountid appear whatever their public value, and another
		            // account's row appears when its public is 1.
		            pst = con.prepareStatement("SELECT DISTINCT * FROM `__library` WHERE accountid=? OR public=1");
		            
		            pst.setInt(1, accountid);
					ResultSet res = pst.executeQuery();
		            while (res.next()) {
		            	String subject = res.getString("subject");
		            	String quid = res.getString("quid");
		            	
		            	TreeItem item = new TreeItem(parent, SWT.NONE);
		    			// Example: type CV, quid Q7 and subject Age give the label SC - Q7 - Age.
		    			item.setText(typeLabel(res.getString("type")) + " - " + quid + " - " + subject);
		    			// The unkeyed data holds importQuestion_ followed by the row id, while the
		    			// key lid holds the same id as an Integer.
		    			item.setData(("importQuestion_"+res.getInt("id")));
		    			item.setData("lid", res.getInt("id"));
		            	
		            	
		            }
		            pst.close();
		        

		 }
		 catch (SQLException ex) {
		        ex.printStackTrace();
		} 
		 finally {
		        try {
		            if (con != null)
		                con.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		 }
	
	  /**
	   * Shows CV as SC and MD as MC; OR and any other code pass through, and a null code throws
	   * NullPointerException from the string switch.
	   */
	  static String typeLabel(String el) {
		switch (el) {
		case "OR":
			return "OR";
		case "CV":
			return "SC";
		case "MD":
			return "MC";
		default:
			return el;
		}
	}
    
	public static LibQuestion GetQuestion(int id) {
		final BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		 LibQuestion question = null;
		 Connection con = null;
		 PreparedStatement pst;
		 try {
			 
			 
		            con = ds.getConnection();
		            
		            pst = con.prepareStatement("SELECT * FROM `__library` WHERE id=?");
		            
		            pst.setInt(1, id);
					ResultSet res = pst.executeQuery();
		            // Only the first matching row is read; with no row, or after an SQLException,
		            // null is returned.
		            if (res.next()) {
		            	
		            	int vis = res.getInt("public");
		            	
		            	// The stored qml and type both go to QuestionDBImpl.deserialize, and the
		            	// public value becomes the LibQuestion's second argument.
		            	question = new LibQuestion(QuestionDBImpl.deserialize(res.getString("qml"),res.getString("type")),vis);
		            	
		            	
		            }
		            pst.close();
		        

		 }
		 catch (SQLException ex) {
		        ex.printStackTrace();
		} 
		 finally {
		        try {
		            if (con != null)
		                con.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		 
		 return question;
	}
	
	/**
	 * Only quid, subject, public and qml are rewritten, so the row's owner and type stay as
	 * stored. A failed update throws, so the caller does not take the question as saved.
	 */
	public static void UpdateQuestion(int id,Question question,int accountid,int publicity) {
		final BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		 Connection con = null;
		 PreparedStatement pst;
		 try {
			 
			 
		            con = ds.getConnection();
		            
		            pst = con.prepareStatement("UPDATE `__library` SET quid=?, subject=?, public=?, qml=? WHERE id=?");
		            pst.setString(1, question.id);
		            pst.setString(2, question.subject);
		            pst.setInt(3,publicity);
		            pst.setString(4, QuestionDBImpl.serialize(question));
		            pst.setInt(5, id);
		            
		            pst.execute();
		            pst.close();
		        

		 }
		 catch (SQLException ex) {
		        throw new RuntimeException(ex);
		} 
		 finally {
		        try {
		            if (con != null)
		                con.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		 
	}
	
	public static void InsertQuestion(Question question,int accountid,int publicity) {
		final BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		 Connection con = null;
		 PreparedStatement pst;
		 try {
			 
			 
		            con = ds.getConnection();
		            
		            
		            
		            // Owner and type are set only here; the id column is not listed, so its value
		            // comes from the table definition.
		            pst = con.prepareStatement("INSERT INTO `__library` (quid, subject, accountid, public, type, qml) VALUES (?, ?, ?, ?, ?, ?)");
		            pst.setString(1, question.id);
		            pst.setString(2, question.subject);
		            pst.setInt(3, accountid);
		            pst.setInt(4,publicity);
		            pst.setString(5, question.type);
		            
		            pst.setString(6, QuestionDBImpl.serialize(question));
		            
		            
		            pst.execute();
		            pst.close();
		        

		 }
		 catch (SQLException ex) {
		        // Unlike UpdateQuestion, a failure is only printed, so the caller returns
		        // normally.
		        ex.printStackTrace();
		} 
		 finally {
		        try {
		            if (con != null)
		                con.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		 
	}
	
	public static void DeleteQuestion(int id) {
		final BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		 Connection con = null;
		 PreparedStatement pst;
		 try {
			 
			 
		            con = ds.getConnection();
		            
		            
		            
		            pst = con.prepareStatement("DELETE FROM `__library` WHERE id=?");
		            pst.setInt(1, id);
		           
		            
		            // An id with no row deletes nothing and raises no error.
		            pst.execute();
		            pst.close();
		        

		 }
		 catch (SQLException ex) {
		        ex.printStackTrace();
		} 
		 finally {
		        try {
		            if (con != null)
		                con.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		 
	}

}
