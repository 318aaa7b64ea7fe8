/*
 * Static JDBC helpers for a survey manager, each fetching a pooled BasicDataSource from the
 * "datasource" attribute of the RAP application context. Administrative tables `__accounts`,
 * `__projects`, `__projectassignment` and `__role` hold accounts, projects and which role an
 * account has in which project. Each project can also own three tables named after it: the
 * response table itself, "<name>.log" and "<name>.users". Every method that touches the database
 * takes its own connection, runs one or a few statements, closes the connection in finally, and
 * mostly prints errors and returns a default value rather than throwing. Methods that change
 * project assignments also update an in-memory Account, so the session sees the change without
 * reloading. Table names built from project names are always passed through quoteIdentifier,
 * because identifiers cannot be bound parameters.
 */
package de.evsania.qtafi.surveymanager.util;

import de.evsania.qtafi.surveymanager.auth.Account;
import de.evsania.qtafi.surveymanager.model.Project;
import de.evsania.qtafi.surveymanager.model.ProjectInfo;
import de.evsania.qtafi.surveymanager.model.Role;
import de.branolix.qtafi4.db.QuestionDB;
import de.branolix.qtafi4.model.Variable;

import java.io.File;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.credential.PasswordService;
import org.apache.shiro.subject.Subject;
import org.eclipse.rap.rwt.RWT;

public class DbHelpers {

	/**
	 * Reads every `__accounts` row into an Account, treating only an administrator value of
	 * exactly 1 as administrator; 0, 2 or any other value gives false. The list is never null: on
	 * an SQLException it holds the rows read before the failure, possibly none.
	 */
	public static List<Account> AccountsAll() {
		// The data source is looked up on every call, so these helpers need a RAP application
		// context with the "datasource" attribute set; if it is absent, getConnection throws a
		// NullPointerException, which the SQLException handler below does not catch.
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		List<Account> accounts = new Vector<Account>();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			// The query selects every column, but the loop reads only id, name and administrator
			// by column name, so those three columns must exist under exactly these names.
			pst = con.prepareStatement("SELECT * FROM `__accounts`");
			ResultSet res = pst.executeQuery();
			while (res.next()) {
				Account acc = new Account(res.getInt("id"), res.getString("name"));
				acc.setAdministrator(res.getInt("administrator") == 1);
				accounts.add(acc);
			}
			pst.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				// For a connection from BasicDataSource, close hands it back to the pool rather
				// than ending it; the null check covers a failure inside getConnection, where con
				// is never assigned.
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return accounts;
	}

	/**
	 * Hashes the plain password with the PasswordService held by the application's SecurityManager
	 * subclass, then stores the hash on the row with the account's id. If no row has that id, the
	 * update silently changes nothing.
	 */
	public static void AccountSetPassword(Account account, String password) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		// The cast needs Shiro's global security manager to be this application's SecurityManager
		// subclass; any other type throws ClassCastException here, before the try block is
		// reached.
		de.evsania.qtafi.surveymanager.auth.SecurityManager securityManager  = (de.evsania.qtafi.surveymanager.auth.SecurityManager) SecurityUtils.getSecurityManager();

		PasswordService passservice = securityManager.passwordService;

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement("UPDATE `__accounts` SET password=? WHERE id=?");
			// Only the hash is stored, never the plain text, so any later password check must
			// compare against it through the same PasswordService rather than by plain string
			// comparison.
			pst.setString(1, passservice.encryptPassword(password));
			pst.setInt(2, account.id);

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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes only the administrator flag, as 1 or 0, for the account's id; name and password stay
	 * as they are, and changing the password goes through AccountSetPassword instead.
	 */
	public static void AccountUpdate(Account account) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement("UPDATE `__accounts` SET administrator=? WHERE id=?");
			pst.setInt(1, account.isAdministrator() ? 1 : 0);
			pst.setInt(2, account.id);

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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts `__accounts` rows with this exact name and reports true only when the count is
	 * exactly 1. Zero rows or an SQLException give false. Whether case matters in the comparison
	 * depends on the column's collation in the database.
	 */
	public static boolean AccountNameExists(String account) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");
		boolean exists = false;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement("SELECT count(*) FROM `__accounts` WHERE name=?");
			pst.setString(1, account);
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) == 1)
					exists = true;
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return exists;
	}

	/**
	 * Inserts the name, the hashed password and the administrator flag, then builds the returned
	 * Account from the generated key. The result is null when the insert throws or no key comes
	 * back, so callers must check for null before using it.
	 */
	public static Account AccountCreate(String name, String password, boolean administrator) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		de.evsania.qtafi.surveymanager.auth.SecurityManager securityManager  = (de.evsania.qtafi.surveymanager.auth.SecurityManager) SecurityUtils.getSecurityManager();

		PasswordService passservice = securityManager.passwordService;

		Account newaccount = null;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "INSERT INTO `__accounts` (name, password, administrator) VALUES (?, ?, ?)",
			                Statement.RETURN_GENERATED_KEYS);
			pst.setString(1, name);
			pst.setString(2, passservice.encryptPassword(password));
			pst.setInt(3, administrator ? 1 : 0);
			pst.execute();
			ResultSet keys = pst.getGeneratedKeys();
			if (keys.next()) {
				newaccount = new Account(keys.getInt(1), name);
				newaccount.setAdministrator(administrator);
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return newaccount;
	}

	/**
	 * Looks up the account's role in one project by joining `__projectassignment` to `__role` on
	 * the role id. When several assignment rows match, only the first row returned is used.
	 */
	public static Role AccountRoleById(int accountid, int projectid) {

		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");
		// Role(0, "") is returned both when no assignment exists and when the query fails, so
		// callers cannot tell those two cases apart; the method never returns null.
		Role role = new Role(0, "");
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT asign.roleid as roleid, role.role as role FROM `__role` as role, `__projectassignment` asign WHERE role.id=asign.roleid AND asign.accountid=? AND asign.projectid=?");

			pst.setInt(1, accountid);
			pst.setInt(2, projectid);
			ResultSet res = pst.executeQuery();
			if (res.next())
				role = new Role(res.getInt("roleid"), res.getString("role"));
			pst.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return role;
	}

	/**
	 * Inserts one assignment row linking account, project and role. If the assigned account is the
	 * logged-in subject's principal, the project name is also added to that Account object, so the
	 * current session sees the project straight away.
	 */
	public static void AssignProject(Account account, ProjectInfo project, Role role) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "INSERT INTO `__projectassignment` (accountid, projectid, roleid) VALUES (?, ?, ?) ");
			pst.setInt(1, account.id);
			pst.setInt(2, project.id);
			pst.setInt(3, role.id);

			pst.execute();
			pst.close();

			// This step runs only after the insert has succeeded, because an SQLException jumps
			// past it to the catch. It needs an authenticated subject: a null principal would fail
			// at current.id with a NullPointerException that is not caught here.
			Subject subject = SecurityUtils.getSubject();
			Account current = (Account) subject.getPrincipal();
			if (account.id == current.id) {
				//add project to session scope
				current.addAccessibleProject(project.name);
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes every assignment row for the account and project pair, whatever its role, and
	 * mirrors the change in the current subject's Account. From the Project, only its id and name
	 * are used.
	 */
	public static void UnassignProject(Account account, Project project) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "DELETE FROM `__projectassignment` WHERE accountid=? AND projectid=? ");
			pst.setInt(1, account.id);
			pst.setInt(2, project.id);

			pst.execute();
			pst.close();

			// As in AssignProject, the in-memory list is changed only for the logged-in account
			// and only after the delete succeeded, so the session and the database stay in step.
			Subject subject = SecurityUtils.getSubject();
			Account current = (Account) subject.getPrincipal();
			if (account.id == current.id) {
				//remove project from session scope
				current.removeAccessibleProject(project.name);
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Lists every project's id and name with no filter by account, in the order the database
	 * returns them. Only the columns id and name are read from the result.
	 */
	public static List<ProjectInfo> ProjectsAll() {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		List<ProjectInfo> projects = new Vector<ProjectInfo>();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement("SELECT * FROM `__projects`");
			ResultSet res = pst.executeQuery();
			while (res.next()) {
				String name = res.getString("name");
				ProjectInfo pr = new ProjectInfo(res.getInt("id"), name);
				projects.add(pr);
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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return projects;
	}

	/**
	 * Overwrites start, end, authentication mode, log mode and status on the `__projects` row
	 * whose name equals project.name. The row is not matched by id, so project.name must be in the
	 * stored form, which is trimmed and lower-case.
	 */
	public static void ProjectUpdate(String projectname, Project project) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "UPDATE `__projects` SET start=?, end=?, authentication=?, log=?, status=? WHERE name=?");
			// Dates pass through epoch milliseconds into Timestamps; a null startdate or enddate
			// throws a NullPointerException, which is not caught here.
			pst.setTimestamp(1, new Timestamp(project.startdate.getTime()));
			pst.setTimestamp(2, new Timestamp(project.enddate.getTime()));
			// The authentication mode is stored upper-cased, matching Project and
			// ProjectsForAccount, which upper-case it again when they read it back.
			pst.setString(3, project.authenticationmode.toUpperCase());
			pst.setString(4, project.logmode);
			pst.setInt(5, project.status);
			pst.setString(6, project.name);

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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts from true and switches to false only when the count is 0 or no row comes back. If the
	 * query throws an SQLException, the method returns that initial true.
	 */
	public static boolean ProjectExists(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		boolean exist = true;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement("SELECT count(*) FROM `__projects` WHERE name=?");
			// The name is lower-cased to match what ProjectCreate stores, but it is not trimmed,
			// so " survey1" would not find a row stored as "survey1".
			pst.setString(1, projectname.toLowerCase());
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) == 0)
					exist = false;
			} else
				exist = false;
			pst.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return exist;
	}

	/**
	 * Returns the status integer of the named project. The result is 0 both when no row matches
	 * and when the query fails, so it cannot be told apart from a stored status of 0.
	 */
	public static int ProjectStatus(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		int status = 0;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement("SELECT status as status FROM `__projects` WHERE name=?");
			pst.setString(1, projectname.toLowerCase());
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				status = res.getInt("status");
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * Returns the names of all accounts assigned to the project, found through a three-table join.
	 * An account with several assignment rows for the project appears once per row. An unknown
	 * project gives an empty list.
	 */
	public static List<String> ProjecAccounts(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Vector<String> names = new Vector<String>();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT acc.name as name, assign.accountid FROM `__projects` pr,  `__projectassignment` as assign , `__accounts` as acc WHERE acc.id=assign.accountid AND assign.projectid=pr.id AND pr.name=?");
			pst.setString(1, projectname.toLowerCase());
			ResultSet res = pst.executeQuery();
			while (res.next()) {
				names.add(res.getString("name"));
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return names;
	}

	/**
	 * Loads one project's settings together with the given account's role in it. The result is
	 * null when the project does not exist, when the account has no assignment to it, or when the
	 * query fails. Only the first matching row is used.
	 */
	public static Project Project(String projectname, Account account) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Project project = null;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT pr.id as id, pr.name as name, pr.status as status, pr.start as start, pr.end as end, pr.authentication as authentication, pr.log as log, role.role as role, role.id as roleid FROM `__projects` as pr, `__projectassignment` as assign, `__role` as role WHERE role.id=assign.roleid AND pr.id=assign.projectid AND pr.name=? AND assign.accountid=?");
			pst.setString(1, projectname.toLowerCase());
			pst.setInt(2, account.id);
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				project = new Project(res.getInt("id"), res.getString("name"));
				// The start and end columns must not be NULL: getTimestamp would return null and
				// getTime would throw a NullPointerException, which the SQLException handler does
				// not catch.
				long start = res.getTimestamp("start").getTime();
				project.startdate = new Date(start);
				long end = res.getTimestamp("end").getTime();
				project.enddate = new Date(end);
				// A NULL authentication column falls back to "PIN" and a NULL log column falls
				// back to "off"; ProjectsForAccount uses the same two defaults.
				String auth = res.getString("authentication");
				if (auth != null)
					project.authenticationmode = auth.toUpperCase();
				else
					project.authenticationmode = "PIN";

				String l = res.getString("log");
				if (l != null)
					project.logmode = l;
				else
					project.logmode = "off";

				String role = res.getString("role");
				project.asRoleid = res.getInt("roleid");
				project.asRole = role;
				project.status = res.getInt("status");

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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return project;
	}

	/**
	 * Inserts a project row from the given settings. Status is not in the column list, so the
	 * column's default value applies. No assignment row is created; ProjectCreateAndAssign does
	 * both steps.
	 */
	public static void ProjectCreate(Project project) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "INSERT INTO `__projects` (name, start, end, authentication, log) VALUES (?, ?, ?, ?, ?)",
			                Statement.RETURN_GENERATED_KEYS);
			// The name is trimmed and lower-cased before storing, so " MySurvey " is stored as
			// "mysurvey". The lookup methods lower-case their argument so that they match this
			// stored form.
			pst.setString(1, project.name.trim().toLowerCase());
			pst.setTimestamp(2, new Timestamp(project.startdate.getTime()));
			pst.setTimestamp(3, new Timestamp(project.enddate.getTime()));
			pst.setString(4, project.authenticationmode.toUpperCase());
			pst.setString(5, project.logmode);

			pst.execute();
			ResultSet keys = pst.getGeneratedKeys();
			keys.next();
			keys.getInt(1);

			pst.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the same insert as ProjectCreate, then takes the new project's generated id and assigns
	 * the account to it with role id 1. Finally it adds the project name to the Account that was
	 * passed in. That Account need not be the session subject's own object, unlike in
	 * AssignProject.
	 */
	public static void ProjectCreateAndAssign(Project project, Account account) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "INSERT INTO `__projects` (name, start, end, authentication, log) VALUES (?, ?, ?, ?, ?)",
			                Statement.RETURN_GENERATED_KEYS);
			pst.setString(1, project.name.trim().toLowerCase());
			pst.setTimestamp(2, new Timestamp(project.startdate.getTime()));
			pst.setTimestamp(3, new Timestamp(project.enddate.getTime()));
			pst.setString(4, project.authenticationmode.toUpperCase());
			pst.setString(5, project.logmode);

			pst.execute();
			ResultSet keys = pst.getGeneratedKeys();
			keys.next();
			// res holds the generated key of the project row and links the assignment below to the
			// new project; the same connection is reused for both inserts.
			int res = keys.getInt(1);

			pst.close();

			pst = con
			        .prepareStatement(
			                "INSERT INTO `__projectassignment` (accountid, projectid, roleid) VALUES (?, ?, ?)");
			pst.setInt(1, account.id);
			pst.setInt(2, res);
			pst.setInt(3, 1);
			pst.execute();
			pst.close();

			//add to AccessibleProjects list
			account.addAccessibleProject(project.name);
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the project's assignment rows first and its `__projects` row second, so that no
	 * assignment is left pointing at a removed project id. The response, log and users tables are
	 * not touched here; ResponseDropTable, LogDropTable and UsersDropTable remove them.
	 */
	public static void ProjectRemove(ProjectInfo project) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "DELETE FROM `__projectassignment` WHERE projectid=?");
			pst.setInt(1, project.id);
			pst.execute();
			pst.close();
			pst = con.prepareStatement("DELETE FROM `__projects` WHERE id=?");
			pst.setInt(1, project.id);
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one Project for each assignment row of the account, with the role and role id filled
	 * in and the same "PIN" and "off" defaults as Project. It catches any Exception, so a failure
	 * partway through returns the projects built up to that point.
	 */
	public static List<Project> ProjectsForAccount(Account account) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		List<Project> ps = new Vector<Project>();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT p.status as status, p.id as id, p.name as project, p.start as start, p.end as end, p.authentication as authentication, p.log as log, rol.role as role, rol.id as roleid FROM `__projectassignment` as asign, `__projects` as p, `__role` as rol WHERE rol.id=asign.roleid AND asign.projectid=p.id AND asign.accountid=?");
			pst.setInt(1, account.id);
			ResultSet res = pst.executeQuery();

			while (res.next()) {
				Project project = new Project(res.getInt("id"), res.getString("project"));

				long start = res.getTimestamp("start").getTime();
				project.startdate = new Date(start);

				long end = res.getTimestamp("end").getTime();
				project.enddate = new Date(end);

				String auth = res.getString("authentication");
				if (auth != null)
					project.authenticationmode = auth.toUpperCase();
				else
					project.authenticationmode = "PIN";

				String l = res.getString("log");
				if (l != null)
					project.logmode = l;
				else
					project.logmode = "off";

				project.status = res.getInt("status");

				project.asRole = res.getString("role");
				project.asRoleid = res.getInt("roleid");

				ps.add(project);
			}
			pst.close();

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return ps;
	}

	/**
	 * Returns the number of rows in the project's response table. It returns -1 when that table
	 * does not exist or a query fails, so 0 means the table exists but is empty.
	 */
	public static int ResponseCount(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		int count = -1;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			// The schema name is the literal "qtafi", so only tables in that schema are found; the
			// dump methods check the data source's default catalog instead.
			pst.setString(1, "qtafi");
			pst.setString(2, projectname);
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					pst = con.prepareStatement("SELECT count(*) FROM "
							+ quoteIdentifier(projectname));
					ResultSet res2 = pst.executeQuery();
					if (res2.next()) {
						count = res2.getInt(1);
					}
					pst.close();
				}
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Holds two comma-separated lists, x values and cumulative counts, that C3ResponseProgression
	 * fills. toString wraps them in a JSON chart configuration with an "x" column, a "Count"
	 * column and the type "line".
	 */
	static public class C3ChartData {

			/**
			 * Both buffers are package-private and are appended to directly by
			 * C3ResponseProgression, so each must hold a comma-separated list with no leading or
			 * trailing comma.
			 */
			StringBuffer x = new StringBuffer();
			StringBuffer data = new StringBuffer();

			public String toString() {
				StringBuffer buf = new StringBuffer();
				buf.append("{\n");
				buf.append("\"x\": \"x\",\n");
				buf.append("\"columns\": [\n");
				buf.append("[\"x\", ");
				// A list of two characters or fewer counts as empty. An empty x list is replaced
				// by the current epoch milliseconds and an empty Count list by 0, so the chart
				// always gets at least one point.
				if (x.length() > 2) {
					buf.append(x);
				} else {
					buf.append(new java.util.Date().getTime());
				}
				buf.append("],\n");
				buf.append("[\"Count\", ");
				if (data.length() > 2) {
					buf.append(data);
				} else {
					buf.append("0");
				}
				buf.append("]\n");
				buf.append("],\n");
				buf.append("\"type\": \"line\"\n");
				buf.append("}\n");
				buf.append("");
				return buf.toString();
			}

		}

	/**
	 * Builds a cumulative daily count of responses. It groups rows by day, adds up the counts in
	 * day order, and puts one zero point on the day before the first day. If the response table is
	 * absent or a query fails, the returned object stays empty and toString falls back to its
	 * single default point.
	 */
	public static C3ChartData C3ResponseProgression(String projectname, Date start) {

		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
				.getAttribute("datasource");

		C3ChartData data = new C3ChartData();
		Calendar cal = Calendar.getInstance();

		Connection con = null;
		PreparedStatement pst;
		try {

			con = ds.getConnection();
			pst = con
					.prepareStatement("SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname);
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					pst.close();
					// When __inited is a DATETIME or TIMESTAMP, MySQL reads it in numeric context
					// as YYYYMMDDhhmmss, and rounding to -6 replaces the last six digits. Since
					// hhmmss is at most 235959, which is below 500000, the time of day always
					// rounds down to midnight. For example, 14:30:00 gives 143000, which becomes
					// 000000, so all rows of a day fall into one group.
					pst = con
							.prepareStatement("SELECT ROUND(__inited,-6) AS inited,Date(ROUND(__inited, -6)) as histdate,COUNT(*) AS count FROM "
									+ quoteIdentifier(projectname) + " GROUP BY inited ORDER BY inited");
					ResultSet res2 = pst.executeQuery();
					int c = 0;
					while (res2.next()) {
						// The first group adds an extra point one day earlier with a count of 0.
						// With groups of 3 and 2 rows on days D and D+1, the lists become x = D-1,
						// D, D+1 and Count = 0, 3, 5.
						if (res2.isFirst()) {
							cal.setTimeInMillis(
									res2.getTimestamp("histdate").getTime());
							cal.add(Calendar.DAY_OF_YEAR, -1);
							data.x.append(cal.getTimeInMillis() + ",");

							data.data.append("0,");

						}
						data.x.append(res2.getTimestamp("histdate").getTime());
						// c carries the running total across groups, so every Count value is the
						// cumulative number of responses up to and including that day.
						c += res2.getInt("count");
						data.data.append(c);

						// A comma goes between entries but not after the last one, which keeps
						// each list valid inside the JSON array that toString builds.
						if (!res2.isLast()) {
							data.x.append(",");
							data.data.append(",");

						}
					}
					res2.close();
					pst.close();
				}
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Appends an array of [epochMillis, n] pairs to buf, one pair per response row, with n
	 * counting 1, 2, 3 in the order the rows come back. When start is not null, the array begins
	 * with [start, 0]. The enclosing brackets are written even if the table is missing or a query
	 * fails, so buf always gets at least "[]".
	 */
	public static void HCResponseProgression(String projectname, StringBuffer buf,
	        Date start) {

		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
				.getAttribute("datasource");

		buf.append("[");
		if (start != null)
			buf.append("[" + start.getTime() + ",0]");
		Connection con = null;
		PreparedStatement pst;
		try {

			con = ds.getConnection();
			pst = con
			        .prepareStatement(
					"SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname);
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					pst.close();
					pst = con.prepareStatement("SELECT  __inited FROM "
							+ quoteIdentifier(projectname));
					ResultSet res2 = pst.executeQuery();
					int c = 1;
					while (res2.next()) {
						// The comma after the leading [start, 0] pair is written only when that
						// pair exists and a first row follows it. With start s and two rows at t1
						// and t2, the result is [[s,0],[t1,1],[t2,2]].
						if (res2.isFirst() && start != null) {
							buf.append(",");

						}
						buf.append(
						        "[" + res2.getTimestamp("__inited").getTime() + "," + c
								+ "]");
						if (!res2.isLast())
							buf.append(",");
						c += 1;
					}
					res2.close();
					pst.close();
				}
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		buf.append("]");

	}

	/**
	 * Lists the response table's columns. When order is false, the names come in the order
	 * INFORMATION_SCHEMA returns them, with no labels. When order is true, the session's
	 * questionnaire "index.qml" decides the order and supplies the labels. Questionnaire variables
	 * with no matching column are left out, and columns that have no variable are appended at the
	 * end with empty labels.
	 */
	public static List<DbColumn> ResponseColumns(String projectname, boolean order) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		List<DbColumn> columns = new Vector<DbColumn>();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT `COLUMN_TYPE`, `COLUMN_NAME` FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname);
			ResultSet res = pst.executeQuery();
			if (order) {
				//order columns according to questionnaire
				QuestionDB questiondb = SessionResource.QuestionDB("index.qml");
				List<Variable> varorder = questiondb.getAllVariables();

				List<String> dbvariables = new Vector<String>();

				// Every column name is collected first, so the questionnaire variables can be
				// matched against the full set.
				while (res.next()) {
					String col = res.getString("COLUMN_NAME");
					dbvariables.add(col);
				}

				//remove variables from varorder, w/o values in db
				Vector<Variable> torem = new Vector<Variable>();
				// Each matched name is removed from dbvariables, so afterwards it holds only the
				// columns the questionnaire lacks. With variables a, b, c and columns __n, a, c,
				// variable b is dropped and __n is left over, giving the final order a, c, __n.
				for (Variable v : varorder) {
					if (!dbvariables.contains(v.name)) {
						System.out.println("variable " + v.name + " not in database");
						torem.add(v);
					} else {
						dbvariables.remove(v.name);
					}
				}
				// Removal is done in a second loop because changing varorder inside the for-each
				// over the same list would break its iterator; standard List iterators throw
				// ConcurrentModificationException in that case.
				for (Variable rem : torem) {
					varorder.remove(rem);
				}
				//append database columns missing in the questionnaire
				for (String mis : dbvariables) {
					varorder.add(new Variable(mis, ""));
				}

				for (Variable v : varorder) {
					columns.add(new DbColumn(v.name, v.label));
				}

			} else {
				while (res.next()) {
					String col = res.getString("COLUMN_NAME");
					columns.add(new DbColumn(col));
				}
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return columns;
	}

	/**
	 * Fetches the row whose __n equals index, restricted to the given columns in their given
	 * order, so content[i] belongs to columns.get(i). It returns null when no row matches or the
	 * query fails. A NULL or blank cell becomes "-9", and every "&" is replaced by "+", so "a&b"
	 * becomes "a+b".
	 */
	public static DbRow ResponseRow(String projectname, List<DbColumn> columns,
	        int index) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		DbRow r = null;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();

			StringBuffer buf = new StringBuffer();
			buf.append("SELECT ");
			for (Iterator<DbColumn> it = columns.iterator(); it.hasNext();) {
				buf.append(quoteIdentifier(it.next().name));
				if (it.hasNext())
					buf.append(", ");
			}
			buf.append(" FROM " + quoteIdentifier(projectname) + " WHERE __n=?");

			pst = con.prepareStatement(buf.toString());
			pst.setInt(1, index);
			ResultSet res = pst.executeQuery();

			ResultSetMetaData rsmd = res.getMetaData();

			if (res.next()) {

				r = new DbRow(rsmd.getColumnCount());

				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					String cell = res.getString(i + 1);
					if (cell == null)
						r.content[i] = "-9";
					else if (cell.trim().equals(""))
						r.content[i] = "-9";
					else
						r.content[i] = cell.replaceAll("&", "+");
				}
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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Byte constants for the delimited-text exports: MISSING is written for absent values,
	 * SEPARATOR between fields, NEWLINE after each record and QUOTE around quoted fields.
	 */
	static final byte[] MISSING = { 45, 57 };
	static final byte[] SEPARATOR = { 59 };
	static final byte[] NEWLINE = { 10 };
	static final byte[] QUOTE = { 34 };
	/**
	 * The character set for generated PINs. It has 55 characters and leaves out 0, i, j and o in
	 * both cases, so a six-character PIN has 55^6 = 27,680,640,625 possible values.
	 */
	static final String alphabet = "123456789abcdefghklmnpqrstuvwxyzABCDEFGHKLMNPQRSTUVWXYZ";
	/**
	 * The characters isValidPin accepts. Every character of alphabet is in this set, so every PIN
	 * made by createRandomPin passes the check.
	 */
	static final String positivchars = "0123456789abcdefghijklmnopqrstuvwxyz"
	        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ,.:~=|-_+*#!$%";

	/**
	 * Writes the response table to os as delimited text: first a header line of quoted column
	 * names, then one line per row. INTEGER values are written bare and all other values are
	 * quoted, while NULL or blank values become MISSING. os is written to but never closed, and
	 * the text comes from String.getBytes() with no charset given, so it uses the platform default
	 * encoding.
	 */
	public static void ResponseExport(String projectname, OutputStream os,
	        boolean order) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			/**
			 *  unordered export directly from responses table
			 */
			if (!order) {
				// The unordered path exports every column in table order with a single SELECT *.
				con = ds.getConnection();
				pst = con.prepareStatement("SELECT * FROM " + quoteIdentifier(projectname));
				ResultSet res = pst.executeQuery();

				ResultSetMetaData rsmd = res.getMetaData();
				int c = rsmd.getColumnCount();

				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					os.write(QUOTE);
					byte[] cell = rsmd.getColumnName(i + 1).getBytes();
					os.write(cell);
					os.write(QUOTE);
					if (i < c - 1)
						os.write(SEPARATOR);
				}
				os.write(NEWLINE);

				String cd = "";
				while (res.next()) {
					for (int col = 0; col < c; col++) {
						cd = res.getString(col + 1);

						int type = rsmd.getColumnType(col + 1);
						// Only Types.INTEGER is written without quotes; BIGINT, DECIMAL, dates and
						// every other type take the quoted branch.
						if (type == Types.INTEGER) {
							if (cd == null)
								os.write(MISSING);
							else if (cd.trim().equals(""))
								os.write(MISSING);
							else
								os.write(cd.getBytes());
						} else {
							os.write(QUOTE);
							if (cd == null)
								os.write(MISSING);
							else if (cd.trim().equals(""))
								os.write(MISSING);
							else {
								// Fields are wrapped in QUOTE with no escaping, so an inner double
								// quote would end the field early; for example He said "hi" is
								// written as He said 'hi'.
								cd = cd.replaceAll("\"", "\'"); // replace " with '
								os.write(cd.getBytes());
							}
							os.write(QUOTE);
						}
						if (col < c - 1)
							os.write(SEPARATOR);
					}
					os.write(NEWLINE);
				}
				pst.close();
			} else {
				/**
				 *  export using the column order of the questionnaire
				 */
				List<DbColumn> cols = ResponseColumns(projectname, true);

				StringBuffer buf = new StringBuffer();
				buf.append("SELECT ");
				for (Iterator<DbColumn> it = cols.iterator(); it.hasNext();) {
					buf.append(quoteIdentifier(it.next().name));
					if (it.hasNext())
						buf.append(", ");
				}
				buf.append(" FROM " + quoteIdentifier(projectname));

				// The connection is taken only after ResponseColumns has returned, which takes and
				// closes its own.
				con = ds.getConnection();
				pst = con.prepareStatement(buf.toString());
				ResultSet res = pst.executeQuery();

				ResultSetMetaData rsmd = res.getMetaData();
				int c = rsmd.getColumnCount();

				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					os.write(QUOTE);
					os.write(rsmd.getColumnName(i + 1).getBytes());
					os.write(QUOTE);
					if (i < c - 1)
						os.write(SEPARATOR);
				}
				os.write(NEWLINE);

				String cd = "";
				while (res.next()) {
					for (int col = 0; col < c; col++) {
						cd = res.getString(col + 1);

						int type = rsmd.getColumnType(col + 1);
						if (type == Types.INTEGER) {
							if (cd == null)
								os.write(MISSING);
							else if (cd.trim().equals(""))
								os.write(MISSING);
							else
								os.write(cd.getBytes());
						} else {
							os.write(QUOTE);
							if (cd == null)
								os.write(MISSING);
							else if (cd.trim().equals(""))
								os.write(MISSING);
							else {
								cd = cd.replaceAll("\"", "\'"); // replace " with '
								os.write(cd.getBytes());
							}
							os.write(QUOTE);
						}
						if (col < c - 1)
							os.write(SEPARATOR);
					}
					os.write(NEWLINE);
				}

				pst.close();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When the response table exists in the data source's default catalog, this writes an SQL dump
	 * of it through MySQLDump into a project resource file and returns that file's absolute path.
	 * It returns null when the table does not exist, or when the failure happens before the file
	 * is chosen.
	 */
	public static String ResponseDumpTable(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		int rowcount = -1;
		File dumpfile = null;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, ds.getDefaultCatalog());
			pst.setString(2, projectname);
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					// The millisecond timestamp in the file name keeps successive dumps of the
					// same project apart, as "dump_" followed by the current millisecond count and
					// ".sql".
					dumpfile = Resources.ProjectResource(projectname,
					        "dump_" + System.currentTimeMillis() + ".sql");
					MySQLDump dump = new MySQLDump(ds, dumpfile);
					rowcount = dump.dump(projectname);
				}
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (dumpfile == null)
			return null;
		else
			return dumpfile.getAbsolutePath();
	}

	/**
	 * Drops the response table together with all its rows. IF EXISTS makes the call a no-op for a
	 * project that has no response table; ResponseDumpTable keeps a copy first if one is needed.
	 */
	public static void ResponseDropTable(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement("DROP TABLE IF EXISTS " + quoteIdentifier(projectname));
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tallies counts per category. total adds up every count, while totaladjusted leaves out the
	 * "-9" category. NULL and blank categories are merged into "-9", so they share a bucket with a
	 * stored "-9". For example, add(5, null), add(3, "1") and add(2, "") give {"-9": 7, "1": 3},
	 * total 10 and totaladjusted 3.
	 */
	static public class FrequencyData {
		public HashMap<String, Integer> frequ = new HashMap<String, Integer>();
		public int total;
		public int totaladjusted;

		void add(int count, String cat) {
			if (cat == null)
				cat = "-9";
			else if (cat.trim().equals(""))
				cat = "-9";
			// The first count for a category is stored as is, and later counts are added to it,
			// which merges several raw values that all normalize to "-9".
			if (frequ.get(cat) == null)
				frequ.put(cat, count);
			else
				frequ.put(cat, frequ.get(cat) + count);
			if (!cat.equals("-9"))
				totaladjusted += count;
			total += count;
		}
	}

	/**
	 * Counts the responses in each distinct value of one column and feeds each group into
	 * FrequencyData. count(__n) skips rows where __n is NULL, and the column name is quoted, so
	 * unusual names still work.
	 */
	public static FrequencyData ResponseFrequency(String projectname, String column) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		FrequencyData fr = new FrequencyData();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(__n) as count, " + quoteIdentifier(column) + " as cat FROM "
			                        + quoteIdentifier(projectname) + " GROUP BY " + quoteIdentifier(column));
			ResultSet res = pst.executeQuery();
			while (res.next()) {
				int c = res.getInt("count");
				String cat = res.getString("cat");
				fr.add(c, cat);
			}
			res.close();
			pst.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return fr;
	}

	/**
	 * Counts the rows of the project's log table. It returns -1 when that table does not exist or
	 * a query fails, so 0 means the table exists but is empty.
	 */
	public static int LogCount(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");
		int count = -1;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			// The log table's name is the project name plus ".log"; inside backticks the dot is
			// part of one table name and not a schema separator.
			pst.setString(2, projectname + ".log");
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					pst = con
					        .prepareStatement(
					                "SELECT count(*) FROM " + quoteIdentifier(projectname + ".log"));
					ResultSet res2 = pst.executeQuery();
					if (res2.next()) {
						count = res2.getInt(1);
					}
					pst.close();
				}
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Lists the log table's column names in the order INFORMATION_SCHEMA returns them, without
	 * labels. The list is empty when the table does not exist.
	 */
	public static List<DbColumn> LogColumns(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		List<DbColumn> columns = new Vector<DbColumn>();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT `COLUMN_TYPE`, `COLUMN_NAME` FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname + ".log");
			ResultSet res = pst.executeQuery();
			int c = 1;
			while (res.next()) {
				String col = res.getString("COLUMN_NAME");
				columns.add(new DbColumn(col));
				c++;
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return columns;
	}

	/**
	 * Fetches the log row whose logid equals index, with all its columns. Unlike ResponseRow, it
	 * keeps NULL cells as null and changes no characters. It returns null when no row matches.
	 */
	public static DbRow LogRow(String projectname, int index) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		DbRow r = null;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT * FROM " + quoteIdentifier(projectname + ".log") + " WHERE logid=?");
			pst.setInt(1, index);
			ResultSet res = pst.executeQuery();

			ResultSetMetaData rsmd = res.getMetaData();

			if (res.next()) {
				r = new DbRow(rsmd.getColumnCount());

				for (int i = 0; i < rsmd.getColumnCount(); i++) {
					String cell = res.getString(i + 1);
					r.content[i] = cell;
				}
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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Writes the whole log table as delimited text. Every field is quoted, a NULL becomes the
	 * literal "-9", and values are otherwise written unchanged. os stays open, and the text uses
	 * the platform default encoding.
	 */
	public static void LogExport(String projectname, OutputStream os) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement("SELECT * FROM " + quoteIdentifier(projectname + ".log"));
			ResultSet res = pst.executeQuery();

			ResultSetMetaData rsmd = res.getMetaData();
			int c = rsmd.getColumnCount();

			for (int i = 0; i < rsmd.getColumnCount(); i++) {
				os.write(QUOTE);
				byte[] cell = rsmd.getColumnName(i + 1).getBytes();
				os.write(cell);
				os.write(QUOTE);
				if (i < c - 1)
					os.write(SEPARATOR);
			}
			os.write(NEWLINE);

			String cd = "";
			while (res.next()) {
				for (int col = 0; col < c; col++) {

					cd = res.getString(col + 1);
					os.write(QUOTE);
					if (cd != null)
						os.write(cd.getBytes());
					else
						os.write("-9".getBytes());
					os.write(QUOTE);

					if (col < c - 1)
						os.write(SEPARATOR);
				}
				os.write(NEWLINE);
			}
			pst.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops the project's log table; IF EXISTS makes the call a no-op when there is none.
	 */
	public static void LogDropTable(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement(
			        "DROP TABLE IF EXISTS " + quoteIdentifier(projectname + ".log"));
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works like ResponseFrequency on the log table, but counts distinct logid values per
	 * category, so several log rows with the same logid and category count only once.
	 */
	public static FrequencyData LogFrequency(String projectname, String column) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		FrequencyData fr = new FrequencyData();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(DISTINCT logid) as count, " + quoteIdentifier(column)
			                        + " as cat FROM " + quoteIdentifier(projectname + ".log")
			                        + " GROUP BY " + quoteIdentifier(column));
			ResultSet res = pst.executeQuery();
			while (res.next()) {
				int c = res.getInt("count");
				String cat = res.getString("cat");
				fr.add(c, cat);
			}
			res.close();
			pst.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return fr;
	}

	/**
	 * Counts the rows of the users table. It returns 0 both when the table does not exist and when
	 * it is empty, unlike ResponseCount and LogCount, which use -1 for a missing table.
	 */
	public static int UsersCount(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");
		int count = 0;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname + ".users");
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					pst = con.prepareStatement(
					        "SELECT count(*) FROM " + quoteIdentifier(projectname + ".users"));
					ResultSet res2 = pst.executeQuery();
					if (res2.next()) {
						count = res2.getInt(1);
					}
					pst.close();
				}
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Counts users in the same way as the one-argument overload, optionally narrowed by filtered.
	 * It returns 0 when the users table does not exist or when a query fails.
	 */
	public static int UsersCount(String projectname, boolean filtered) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");
		int count = 0;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname + ".users");
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					// Filtered, the LEFT JOIN with res.__pin IS NULL keeps only users whose PIN has no
					// row in the response table. If the response table does not exist, the statement
					// fails and 0 is returned. Unfiltered, every user is counted.
					if (filtered) {
						pst = con.prepareStatement("SELECT count(*) FROM " + quoteIdentifier(projectname + ".users")
								+ " as us LEFT JOIN " + quoteIdentifier(projectname)
								+ " as res ON us.pin = res.__pin WHERE res.__pin IS NULL");
					} else {
						pst = con.prepareStatement("SELECT count(*) FROM " + quoteIdentifier(projectname + ".users"));
					}
					ResultSet res2 = pst.executeQuery();
					if (res2.next()) {
						count = res2.getInt(1);
					}
					pst.close();
				}
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Returns a count, not a ratio: the number of users whose PIN matches a response row with
	 * __logins above 0. The condition on res in the WHERE clause drops users with no response row,
	 * and a PIN that matches two response rows is counted twice.
	 */
	public static int UsersResponseRate(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		int count = 0;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(DISTINCT TABLE_NAME) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME` in (?,?)");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname + ".users");
			pst.setString(3, projectname);
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) == 2) {
					pst = con.prepareStatement("SELECT count(res.__logins) as count FROM "
							+ quoteIdentifier(projectname + ".users") + " as us LEFT JOIN " + quoteIdentifier(projectname)
							+ " as res ON us.pin = res.__pin WHERE res.__logins>0");
					ResultSet res2 = pst.executeQuery();
					if (res2.next()) {
						count = res2.getInt(1);
					}
					pst.close();
				}
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * Reports whether the response table exists. Counting distinct table names rather than columns
	 * makes the count exactly 1 when the table exists, whatever its number of columns.
	 */
	public static boolean UsersResponseExists(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		boolean exists = false;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(DISTINCT TABLE_NAME) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname);
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) == 1) {
					exists = true;
				}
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return exists;
	}

	/**
	 * Fetches one user. With responseExist, row is a zero-based offset into the join with the
	 * response table, taken through LIMIT row,1; filtered keeps only users without a response.
	 * Without responseExist, row is matched against the n column instead, so row 0 means the user
	 * numbered 0, not the first user returned.
	 */
	public static User Users(String projectname, int row, boolean responseExist,
	        boolean filtered) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		User user = null;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			if (responseExist) {
				if (filtered) {
					pst = con.prepareStatement("SELECT us.n as n, us.pin as pin, us.info as info, res.__logins as logins " 
					        + " FROM " + quoteIdentifier(projectname + ".users")
							+ " as us LEFT JOIN " + quoteIdentifier(projectname)
							+ " as res ON us.pin = res.__pin WHERE res.__pin IS NULL LIMIT ?,1");
				pst.setInt(1, row);
				ResultSet res = pst.executeQuery();
				if (res.next()) {
					// getInt returns 0 for an SQL NULL, so a user with no matching response row is
					// reported as not answered.
					int lgins = res.getInt("logins");
					user = new User(res.getInt("n"), res.getString("pin"),
					        res.getString("info"), lgins > 0);
				}
				res.close();
			} else {
				pst = con.prepareStatement("SELECT us.n as n, us.pin as pin, us.info as info, res.__logins as logins " 
				        + " FROM " + quoteIdentifier(projectname + ".users")
						+ " as us LEFT JOIN " + quoteIdentifier(projectname)
						+ " as res ON us.pin = res.__pin LIMIT ?,1");
				pst.setInt(1, row);
				ResultSet res = pst.executeQuery();
				if (res.next()) {
					int lgins = res.getInt("logins");
					user = new User(res.getInt("n"), res.getString("pin"),
					        res.getString("info"), lgins > 0);
				}
				res.close();
			}
		} else {
			// Without a response table no join is possible, so the user is looked up by n, and
			// answered is always false.
			pst = con.prepareStatement("SELECT n, pin, info" 
			        + " FROM " + quoteIdentifier(projectname + ".users") + " WHERE n=? ");
			pst.setInt(1, row);
				ResultSet res = pst.executeQuery();
				if (res.next()) {
					int lgins = 0;
					user = new User(res.getInt("n"), res.getString("pin"),
					        res.getString("info"), lgins > 0);
				}
				res.close();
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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return user;
	}

	/**
	 * Sets pin and info for the user numbered user.n. The UNIQUE(pin) constraint created by
	 * UsersEnsureTableExists makes a PIN already used by another user fail; the error is printed
	 * and the row keeps its old values.
	 */
	public static void UserUpdate(String projectname, User user) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
				.getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
					.prepareStatement("UPDATE " + quoteIdentifier(projectname + ".users")
							+ " SET pin=?, info=? WHERE n=? ");
			pst.setString(1, user.pin);
			pst.setString(2, user.info);
			pst.setInt(3, user.n);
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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Drops the users table with all its PINs; IF EXISTS makes the call a no-op when there is
	 * none.
	 */
	public static void UsersDropTable(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
				.getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement(
					"DROP TABLE IF EXISTS " + quoteIdentifier(projectname + ".users"));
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dumps the users table, if it exists in the default catalog, to a project resource file named
	 * "users_" followed by the current milliseconds and ".sql". It returns the value of
	 * MySQLDump.dump, or -1 when the table is absent or a query fails.
	 */
	public static int UsersDumpTable(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		int rowcount = -1;
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, ds.getDefaultCatalog());
			pst.setString(2, projectname + ".users");
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					MySQLDump dump = new MySQLDump(ds,
					        Resources.ProjectResource(projectname,
					                "users_" + System.currentTimeMillis() + ".sql"));
					rowcount = dump.dump(projectname + ".users");
				}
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
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return rowcount;
	}

	/**
	 * Creates the users table if it is absent: n is the primary key, pin is a unique string of up
	 * to 100 characters, and info is up to 200 characters. It returns n, which is fixed at 1, and
	 * UsersCreate passes that value on.
	 */
	public static int UsersEnsureTableExists(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
				.getAttribute("datasource");
		int n = 1;

		Connection con = null;
		try {
			con = ds.getConnection();
			Statement st = con.createStatement();
			st.execute("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(projectname + ".users")
					+ " (n INT PRIMARY KEY, pin VARCHAR(100), info VARCHAR(200), UNIQUE(pin) )");
			st.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return n;
	}

	/**
	 * A single SecureRandom is shared by every PIN generated in this class; a SecureRandom
	 * instance may be used from several threads.
	 */
	static final Random r = new SecureRandom();

	/**
	 * A PIN is rejected when it is empty or only whitespace. Every character, including leading
	 * and trailing ones, must be in positivchars, so " ab" passes the trim test but fails on the
	 * space. A null pin throws a NullPointerException.
	 */
	public static boolean isValidPin(String pin) {
		if (pin.trim().length() < 1)
			return false;
		for (int i = 0; i < pin.length(); i++) {
			char c = pin.charAt(i);
			if (positivchars.indexOf(c) < 0)
				return false;
		}
		return true;
	}

	private static char randomChar() {
		// nextInt(alphabet.length()) gives an index from 0 to 54, so every alphabet character is
		// chosen with equal probability.
		return alphabet.charAt(r.nextInt(alphabet.length()));
	}

	/**
	 * Builds a PIN of len characters, each drawn on its own from alphabet; len 0 gives an empty
	 * string.
	 */
	private static String createRandomPin(int len) {
		char[] pin = new char[len];
		for (int i = 0; i < len; i++) {
			pin[i] = randomChar();
		}
		return new String(pin);
	}

	/**
	 * Makes sure the users table exists, then inserts count new users with random six-character
	 * PINs. They are numbered on from the current largest n. With existing numbers 0 to 9 and a
	 * count of 3, the new users get 10, 11 and 12. The return value is the one from
	 * UsersEnsureTableExists.
	 */
	public static int UsersCreate(String projectname, int count) {
		int n = UsersEnsureTableExists(projectname);
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
				.getAttribute("datasource");

		/**
		 * start after the largest existing user number.
		 */
		int start = 0;
		Connection con = null;
		try {
			con = ds.getConnection();
			Statement st1 = con.createStatement();
			ResultSet res1 = st1
					.executeQuery("SELECT max(n) FROM " + quoteIdentifier(projectname + ".users"));
			if (res1.next() != false) {
				// max(n) over an empty table is NULL, and getInt would turn that into 0 and make
				// start 1; testing getString for null first keeps start at 0, so an empty table
				// gets user numbers from 0 upward.
				if (res1.getString(1) != null)
					start = res1.getInt(1) + 1;
			}
			st1.close();

			for (int offset = 0; offset < count; offset++) {
				String pin = createRandomPin(6);
				boolean inserted = false;
				// insertPin reports a PIN collision as false and throws on any other failure. This
				// loop retries the same n with a fresh PIN until an insert succeeds.
				while (!inserted) {
					// The number stays start + offset across retries, so only the PIN changes
					// after a collision and the numbering has no gaps.
					inserted = DbHelpers.insertPin(con, projectname, start + offset, pin);
					if (!inserted)
						pin = createRandomPin(6);
				}

			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return n;
	}

	/**
	 * Backtick-quotes a MySQL identifier and doubles any backtick inside it, so a`b becomes
	 * `a``b`, and a name such as "x.users" stays one table name.
	 */
	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	/**
	 * The PIN is concatenated into the statement text. Its only caller passes values from
	 * createRandomPin, which hold alphabet characters only. A repeated PIN returns false, and
	 * UsersCreate retries on it; any other SQLException is thrown.
	 */
	private static boolean insertPin(Connection conn, String projectname, int num,
	        String pin) throws SQLException {
		try {
			Statement st = conn.createStatement();
			st.execute("INSERT INTO " + quoteIdentifier(projectname + ".users") + " (n, pin) VALUES ("
			        + num + ", \"" + pin + "\")");
			st.close();
			return true;
		}
		catch (SQLException ex) {
			// A collision is recognized only from the text of the driver's message naming the pin
			// key; any other message, or a null one, rethrows the exception to the caller.
			if (ex.getMessage() == null || !ex.getMessage().contains("for key 'pin'"))
				throw ex;
			System.out.println("double pin " + pin);
			return false;
		}
	}

	/**
	 * Deletes every user row but keeps the table itself. If the users table does not exist,
	 * nothing happens. The method returns 1 whatever the outcome.
	 */
	public static int UsersRemoveAll(String projectname) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname + ".users");
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					Statement st = con.createStatement();
					st.execute("DELETE FROM " + quoteIdentifier(projectname + ".users"));
					st.close();
				}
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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return 1;
	}

	/**
	 * Writes users as delimited text: a header line of PIN and ANSWERED, plus URL when appendurls
	 * is set, then one line per user, with no newline after the last one. The header is written
	 * before the table check, so a missing users table gives the header alone. out is not closed
	 * here.
	 */
	public static void UsersExport(String projectname, OutputStream out,
	        boolean responseExist, boolean appendurls, boolean filtered) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		Connection con = null;
		PreparedStatement pst;
		try {
			if (appendurls) {
				out.write(QUOTE);
				out.write("PIN".getBytes());
				out.write(QUOTE);
				out.write(SEPARATOR);
				out.write(QUOTE);
				out.write("ANSWERED".getBytes());
				out.write(QUOTE);
				out.write(SEPARATOR);
				out.write(QUOTE);
				out.write("URL".getBytes());
				out.write(QUOTE);
				out.write(NEWLINE);
			} else {
				out.write(QUOTE);
				out.write("PIN".getBytes());
				out.write(QUOTE);
				out.write(SEPARATOR);
				out.write(QUOTE);
				out.write("ANSWERED".getBytes());
				out.write(QUOTE);
				out.write(NEWLINE);
			}

			con = ds.getConnection();
			pst = con
			        .prepareStatement(
			                "SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, projectname + ".users");
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					// With a response table, a user counts as answered when the joined __logins is
					// above 0. When filtered, only users without a response row are listed, so
					// every listed user is written as false.
					if (responseExist) {

						if (filtered) {
							pst = con.prepareStatement("SELECT us.pin as pin, res.__logins as logins " 

							        + " FROM " + quoteIdentifier(projectname + ".users")
									+ " as us LEFT JOIN " + quoteIdentifier(projectname)
									+ " as res ON us.pin = res.__pin WHERE res.__pin IS NULL");
						} else {
							pst = con.prepareStatement("SELECT us.pin as pin, res.__logins as logins " 

							        + " FROM " + quoteIdentifier(projectname + ".users")
									+ " as us LEFT JOIN " + quoteIdentifier(projectname)
									+ " as res ON us.pin = res.__pin");
						}
						ResultSet res2 = pst.executeQuery();

						while (res2.next()) {

							out.write(QUOTE);
							out.write(res2.getBytes(1));
							out.write(QUOTE);
							out.write(SEPARATOR);
							out.write(QUOTE);
							// getInt returns 0 for a NULL __logins, which comes from a user with
							// no response row, so that user is written as "false".
							out.write(res2.getInt(2) > 0 ? "true".getBytes() : "false".getBytes());
							out.write(QUOTE);


							if (appendurls) {
								out.write(SEPARATOR);
								out.write(QUOTE);
								// The URL is Resources.HttpPath(), then "/qtafi/projects/", the
								// project name, "/index.qml?", and the PIN as the whole query
								// string.
								out.write((Resources.HttpPath() 
								        + "/qtafi/projects/" + projectname 
										+ "/index.qml?" 
								        + res2.getString(1)).getBytes());
								out.write(QUOTE);
							}

							if (!res2.isLast())
								out.write(NEWLINE);

						}
						res2.close();
						pst.close();

						// Returning inside the try still runs the finally block, so the connection
						// is closed; the PIN-only export below is skipped.
						return;
					}

					// Without a response table, every user is written with ANSWERED set to false.
					pst = con.prepareStatement("SELECT pin FROM " + quoteIdentifier(projectname + ".users"));
					ResultSet res2 = pst.executeQuery();

					while (res2.next()) {

						out.write(QUOTE);
						out.write(res2.getBytes(1));
						out.write(QUOTE);
						out.write(SEPARATOR);
						out.write(QUOTE);
						out.write("false".getBytes());
						out.write(QUOTE);


						if (appendurls) {
							out.write(SEPARATOR);
							out.write(QUOTE);
							out.write((Resources.HttpPath() 
							        + "/qtafi/projects/" + projectname 
									+ "/index.qml?" 
							        + res2.getString(1)).getBytes());
							out.write(QUOTE);
						}

						if (!res2.isLast())
							out.write(NEWLINE);

					}
					res2.close();
					pst.close();

				}

			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Appends one user numbered one above the current largest n, or 0 when the table is empty,
	 * with the given PIN and info; a null info is stored as an empty string. Nothing is inserted
	 * when pin is null. The users table must already exist, and a PIN already in use fails on the
	 * unique key, with the error printed.
	 */
	public static void UsersAppend(String projectname, User user) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
				.getAttribute("datasource");

		/**
		 * start after the largest existing user number.
		 */
		int start = 0;
		Connection con = null;
		try {
			con = ds.getConnection();
			Statement st1 = con.createStatement();
			ResultSet res1 = st1
					.executeQuery("SELECT max(n) FROM " + quoteIdentifier(projectname + ".users"));
			if (res1.next() != false) {
				if (res1.getString(1) != null)
					start = res1.getInt(1) + 1;
			}
			st1.close();

			if (user.pin != null) {
				PreparedStatement st = con
						.prepareStatement("INSERT INTO " + quoteIdentifier(projectname + ".users")
								+ " (n, pin, info) VALUES (?, ?, ?)");
				st.setInt(1, start);
				st.setString(2, user.pin);
				st.setString(3, user.info == null ? "" : user.info);
				st.execute();
				st.close();
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			try {
				if (con != null)
					con.close();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads every `__role` row into a Role, using its id and role columns, in the order the
	 * database returns them; on error the list holds what was read so far.
	 */
	public static List<Role> RoleAll() {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext()
		        .getAttribute("datasource");

		List<Role> roles = new Vector<Role>();
		Connection con = null;
		PreparedStatement pst;
		try {
			con = ds.getConnection();
			pst = con.prepareStatement("SELECT * FROM `__role`");
			ResultSet res = pst.executeQuery();
			while (res.next()) {
				Role r = new Role(res.getInt("id"), res.getString("role"));
				roles.add(r);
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
			}
			catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return roles;
	}

}
