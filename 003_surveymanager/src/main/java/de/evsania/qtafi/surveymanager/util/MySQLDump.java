/*
 * Writes one table of the database behind a DataSource to a file as MySQL-style SQL: a comment
 * header with the server version, the table's CREATE TABLE statement, then one INSERT per row.
 * dump opens the connection into the conn field and calls header, dumpCreateTable and dumpTable in
 * that order. It closes the connection in finally. Strings are quoted and escaped, LONGBLOB values
 * become hex literals, and a value whose conversion throws becomes NULL.
 */
package de.evsania.qtafi.surveymanager.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.commons.codec.binary.Hex;

public class MySQLDump {

	private static String version = "0.1";
	final DataSource datasource;
	final File dumpfile;
	/**
	 * Set by dump and read by every helper, so the helpers work only while dump holds it open.
	 */
	Connection conn;
	String databaseProductVersion = null;

	public MySQLDump(DataSource datasource, File dumpfile) {
		this.datasource = datasource;
		this.dumpfile = dumpfile;
	}

	/**
	 * The table is named in SHOW CREATE TABLE, in SELECT and in the header's Database line. The method
	 * returns the number of rows written, or 0 on any failure. It is synchronized because conn is
	 * an instance field shared by the helpers.
	 */
	public synchronized int dump(String table) {
		int rows = 0;
		try {
			conn = datasource.getConnection();
			DatabaseMetaData databaseMetaData = conn.getMetaData();

			databaseProductVersion = databaseMetaData
					.getDatabaseProductVersion();

			// FileWriter replaces any existing file content and encodes with the platform default
			// charset.
			BufferedWriter out = new BufferedWriter(new FileWriter(dumpfile));
			header(out, table);
			dumpCreateTable(out, table);
			rows = dumpTable(out, table);
			out.close();
		} catch (SQLException se) {
			se.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 finally {
		        try {
		            if (conn != null)
		                conn.close();
		        } catch (SQLException e) {
		            e.printStackTrace();
		        }
		    }
		return rows;
	}

	void header(BufferedWriter out, String database) throws IOException {
		out.write("-- MySQL Dump " + version + "\n--\n");
		out.write("-- Database: " + database + "\n");
		out.write("-- ------------------------------------------------------\n");
		// This ends without a newline, and the next section begins with its own blank lines.
		out.write("-- Server Version: " + databaseProductVersion + "\n--");
	}

	/**
	 * Writes the last row of SHOW CREATE DATABASE plus a semicolon; with no row, writing the null
	 * string throws NullPointerException.
	 */
	void dumpCreateDatabase(BufferedWriter out, String database)
			throws SQLException, IOException {
		String createDatabase = null;
		ResultSet rs;
		Statement s = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		s.executeQuery("SHOW CREATE DATABASE `" + database + "`");
		rs = s.getResultSet();
		while (rs.next()) {
			createDatabase = rs.getString("Create Database") + ";";
		}
		out.write(createDatabase);
	}

	void dumpCreateTable(BufferedWriter out, String table)
			throws SQLException, IOException {
		String createTable = null;
		ResultSet rs;

		out.write("\n\n--\n-- Table structure for table `" + table + "`\n--\n\n");

		Statement s = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
		s.executeQuery("SHOW CREATE TABLE `" + table + "`");
		rs = s.getResultSet();
		while (rs.next()) {
			createTable = rs.getString("Create Table") + ";";
		}

		out.write(createTable);
	}

	int dumpTable(BufferedWriter out, String table) throws SQLException,
			IOException {
		Statement s = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

		out.write("\n\n--\n-- Dumping data for table `" + table + "`\n--\n\n");

		s.executeQuery("SELECT * FROM `" + table + "`");

		ResultSet rs = s.getResultSet();

		ResultSetMetaData rsMetaData = rs.getMetaData();
		int i = 0;
		int columnCount = rsMetaData.getColumnCount();
		StringBuffer prefix = new StringBuffer();
		// Built once per table: for columns id and name it reads INSERT INTO `t` (`id`,`name`)
		// VALUES(.
		prefix.append("INSERT INTO `" + table + "` (");
		for (i = 1; i <= columnCount; i++) {
			if (i == columnCount)
				prefix.append("`" + rsMetaData.getColumnName(i)
						+ "`) VALUES(");
			else
				prefix.append("`" + rsMetaData.getColumnName(i) + "`,");
		}

		StringBuffer postfix = new StringBuffer();
		int count = 0;
		while (rs.next()) {
			postfix = new StringBuffer();
			// The last column closes the statement with ); and a newline, and the others end with
			// a comma; every non-blob value is quoted as a string, numbers included.
			for (i = 1; i <= columnCount; i++) {
				if (i == columnCount) {
					if (rs.getMetaData().getColumnTypeName(i)
							.equalsIgnoreCase("LONGBLOB")) {
						try {
							postfix.append("X'"
									+ Hex.encodeHexString(rs.getBytes(i))
									+ "');\n");
						} catch (Exception e) {
							postfix.append("NULL);\n");
						}
					} else {
						try {
							// Backslashes are doubled first, so the backslashes added for newlines
							// and quotes are not doubled again: it's becomes 'it\'s'. A null value
							// throws on replace and is written as NULL.
							postfix.append("'"
									+ rs.getString(i)
											.replace("\\", "\\\\")
											.replaceAll("\n", "\\\\n")
											.replaceAll("'", "\\\\'") + "');\n");
						} catch (Exception e) {
							postfix.append("NULL);\n");
						}
					}
				}
				else {
					if (rs.getMetaData().getColumnTypeName(i)
							.equalsIgnoreCase("LONGBLOB")) {
						try {
							// A hex literal keeps every byte, whatever the file's charset.
							postfix.append("X'"
									+ Hex.encodeHexString(rs.getBytes(i))
									+ "',");
						} catch (Exception e) {
							postfix.append("NULL,");
						}
					} else {
						try {
							postfix.append("'"
									+ rs.getString(i)
											.replace("\\", "\\\\")
											.replaceAll("\n", "\\\\n")
											.replaceAll("'", "\\\\'") + "',");
						} catch (Exception e) {
							postfix.append("NULL,");
						}
					}
				}
			}
			// The extra newline leaves a blank line after each statement; count becomes dump's
			// return value.
			out.write(prefix.toString() + postfix.toString() + "\n");
			count++;
		}

		rs.close();
		s.close();
		return (count);
	}

	// escapes bytes for use inside a quoted MySQL string literal
	final ByteArrayOutputStream escapeString(byte[] bIn) {
		// Example: the bytes a'b become a\'b. NUL, CR, LF, the double quote and byte \032 also get
		// a backslash form, and the stream grows past its initial numBytes + 2 as needed.
		int numBytes = bIn.length;

		ByteArrayOutputStream bOut = new ByteArrayOutputStream(numBytes + 2);

		for (int i = 0; i < numBytes; ++i) {
			byte b = bIn[i];

			switch (b) {
			case 0:
				bOut.write('\\');
				bOut.write('0');
				break;

			case '\n':
				bOut.write('\\');
				bOut.write('n');
				break;

			case '\r':
				bOut.write('\\');
				bOut.write('r');
				break;

			case '\\':
				bOut.write('\\');
				bOut.write('\\');
				break;

			case '\'':
				bOut.write('\\');
				bOut.write('\'');
				break;

			case '"':
				bOut.write('\\');
				bOut.write('"');
				break;

			case '\032':
				bOut.write('\\');
				bOut.write('Z');
				break;

			default:
				bOut.write(b);
			}
		}

		return bOut;
	}

}
