/*
 * SecurityManager is a Shiro web security manager whose JDBC realm authenticates accounts by name
 * and loads their roles and project names. Stored passwords are hashes that are checked through a
 * password service. Every database call takes a connection from the BasicDataSource held in the
 * RWT application context attribute "datasource". On the first authentication the realm creates
 * any missing tables in schema "qtafi" and seeds an admin account and three roles. The Account
 * built at login becomes the principal, and authorization later fills in its accessible projects
 * and returns its role names.
 */
package de.evsania.qtafi.surveymanager.auth;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.authc.credential.PasswordService;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.JdbcUtils;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.eclipse.rap.rwt.RWT;

import de.evsania.qtafi.surveymanager.util.Resources;

public class SecurityManager extends DefaultWebSecurityManager {
	/**
	 * The same service hashes the seeded admin password and backs the realm's PasswordMatcher.
	 * This is why the seeded hash verifies against the plain password typed at login.
	 */
	public static final PasswordService passwordService = new DefaultPasswordService();
	static class Realm extends JdbcRealm {
		/**
		 * This is set after the first authentication attempt runs the table check and seeding. It
		 * is never reset, so that work happens once per realm instance.
		 */
		boolean tableChecked = false;
		public Realm() {
			PasswordMatcher matcher = new PasswordMatcher();

	        matcher.setPasswordService(passwordService);

	        setCredentialsMatcher(matcher);
	        // Only roles are loaded, so authorization is role based and no permission rows are
	        // read.
	        setPermissionsLookupEnabled(false);
			// getPasswordForUser runs this query through the inherited authenticationQuery field.
			setAuthenticationQuery("SELECT password FROM `__accounts` WHERE name=?");
			// The inherited role lookup runs this query, keyed by account name. It joins
			// __accountroles to __accounts and __role to map the name to role strings.
			setUserRolesQuery("SELECT __role.role FROM `__accountroles` LEFT JOIN `__accounts` ON __accountroles.accountid=__accounts.id LEFT JOIN `__role` ON __accountroles.roleid=__role.id WHERE __accounts.name=?");
		}
		/**
		 * Table setup runs before the login lookup because the lookup needs __accounts to exist.
		 * Returning the Account as principal lets doGetAuthorizationInfo cast it back.
		 */
		@Override
		protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
			if (!tableChecked) {
				checkTables("qtafi");
				// Seeding uses fixed ids. Account 1 is "admin", roles 1 to 3 are admin, manager
				// and reporter, and the __accountroles row links account 1 to role 1.
				if (!adminExists()) {
					String pass = passwordService.encryptPassword(adminPassword());
					tableCreate("INSERT INTO `__accounts` (id, name, password, status, administrator) VALUES (1, \"admin\", \"" + pass + "\", 1, 1)");
					tableCreate("INSERT INTO `__role` (id, role) VALUES (1, \"admin\")");
					tableCreate("INSERT INTO `__role` (id, role) VALUES (2, \"manager\")");
					tableCreate("INSERT INTO `__role` (id, role) VALUES (3, \"reporter\")");
					tableCreate("INSERT INTO `__accountroles` (id, roleid, accountid) VALUES (1, 1, 1)");
				}
				tableChecked = true;
			}
			
			BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
			
	        UsernamePasswordToken upToken = (UsernamePasswordToken) token;

	        String name = upToken.getUsername();

	        if (name == null) {
	            throw new AccountException("Null usernames are not allowed by this realm.");
	        }

	        Connection conn = null;
	        AuthenticationInfo info = null;
	        try {
	            conn = ds.getConnection();

	            // Two separate queries read the account row and then the password. If either comes
	            // back empty, the result is UnknownAccountException.
	            Account account = getAccount(conn, name);

	            if (account == null) {
	                throw new UnknownAccountException("No account found for user [" + name + "]");
	            }

	            String password = getPasswordForUser(conn, name);

	            if (password == null) {
	                throw new UnknownAccountException("No account found for user [" + name + "]");
	            }

	            // The stored hash becomes the credentials. The credentials matcher compares it
	            // with the submitted password after this method returns.
	            info = new SimpleAuthenticationInfo(account, password.toCharArray(), getName());
	        } catch (SQLException e) {
	            final String message = "There was a SQL error while authenticating user [" + name + "]";
	            // A SQL failure becomes an AuthenticationException, so the login fails instead of
	            // returning null info.
	            throw new AuthenticationException(message, e);
	        } finally {
	            JdbcUtils.closeConnection(conn);
	        }
	        
	        return info;
		}
		
	    /**
	     * This returns null when no row matches and the single password column when one row
	     * matches. A second row throws AuthenticationException, so duplicate names cannot log in.
	     */
	    private String getPasswordForUser(Connection conn, String name) throws SQLException {
	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        String password = null;

	        try {
	            ps = conn.prepareStatement(authenticationQuery);
	            ps.setString(1, name);

	            rs = ps.executeQuery();

	            // Loop over results, although we expect only one result
	            boolean foundResult = false;
	            while (rs.next()) {

	                // Check to ensure only one row is processed
	                if (foundResult) {
	                    throw new AuthenticationException("More than one user row " +
	                            "found for user [" + name + "]. Usernames must be unique.");
	                }

	                password = rs.getString(1);

	                foundResult = true;
	            }

	        } finally {
	            JdbcUtils.closeResultSet(rs);
	            JdbcUtils.closeStatement(ps);
	        }
	        return password;
	    }
	    /**
	     * Only the first matching row is read. The flag is true only when the administrator column
	     * equals 1, so 0 or 2 both give false.
	     */
	    private Account getAccount(Connection conn, String name) throws SQLException {
	        PreparedStatement ps = null;
	        ResultSet rs = null;
	        Account account = null;

	        try {
	            ps = conn.prepareStatement("SELECT id, administrator FROM `__accounts` WHERE name=?");
	            ps.setString(1, name);

	            rs = ps.executeQuery();

	            if (rs.next()) {
	                account = new Account(rs.getInt(1), name);
	                account.setAdministrator(rs.getInt("administrator") == 1);
	            }

	        } finally {
	            JdbcUtils.closeResultSet(rs);
	            JdbcUtils.closeStatement(ps);
	        }
	        
	        return account;
	    }
	    /**
	     * This reads the Account principal, loads its role names by name and its project names by
	     * id, and stores the projects on the Account itself. It then adds the "admin" role when
	     * the administrator flag is set.
	     */
	    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
	    	BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
	    	// The data source is fetched before this check, so a missing context attribute fails
	    	// first.
	    	if (principals == null) {
	            throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
	        }

			Account account = (Account) principals.getPrimaryPrincipal();
	        String username = account.name;
	        Connection conn = null;
	        Set<String> roleNames = null;
	        Set<String> projects = new HashSet<>();
	        try {
	            conn = ds.getConnection();
	            roleNames = getRoleNamesForUser(conn, username);
	            projects = getProjectsForUser(conn, account.id);
	            account.setAccessibleProjects(projects);
	            // The administrator column therefore grants the "admin" role even without a
	            // matching __accountroles row.
	            if (account.isAdministrator())
	            	roleNames.add(Account.ADMINSTRATOR_ROLE);
	        } catch (SQLException e) {
	            final String message = "There was a SQL error while authorizing user [" + username + "]";
	            throw new AuthorizationException(message, e);
	        } finally {
	            JdbcUtils.closeConnection(conn);
	        }

		    return new SimpleAuthorizationInfo(roleNames);
	    }
	    
	    /**
	     * The query joins __projects to __projectassignment by account id, and the set removes
	     * duplicate names. A SQL error is printed and whatever was collected so far is returned,
	     * possibly empty, so authorization still succeeds.
	     */
	    Set<String> getProjectsForUser(Connection conn, int userid) {
	    	PreparedStatement ps = null;
	        ResultSet rs = null;
	        Set<String> pjs = new HashSet<>();

	        try {
	            ps = conn.prepareStatement("SELECT pr.name as name FROM `__projects` pr, `__projectassignment` ass WHERE pr.id=ass.projectid AND ass.accountid=?");
	            ps.setInt(1, userid);

	            rs = ps.executeQuery();

	            while (rs.next()) {
	                pjs.add(rs.getString("name"));
	            }
	        } catch (SQLException e) {
	        	e.printStackTrace();
	        } finally {
	            JdbcUtils.closeResultSet(rs);
	            JdbcUtils.closeStatement(ps);
	        }
	        return pjs;
	    }
	}
	
	/**
	 * The memory cache manager is passed on to the realm, which can then cache its authentication
	 * and authorization results.
	 */
	public SecurityManager() {
		setRealm(new Realm());
		setCacheManager(new MemoryConstrainedCacheManager());
	}
	
	/**
	 * The empty body means logout does no remember-me cleanup.
	 */
	@Override
	protected void rememberMeLogout(Subject subject) {
	}
	
	/**
	 * Any exception from the standard logout is swallowed, so callers always see logout as
	 * completed.
	 */
	@Override
	public void logout(Subject subject) {
		try {
			super.logout(subject);
		}
		catch (Exception e) {
			
		}
	}
	
	/**
	 * Each of the six tables is created only if information_schema does not list it under the
	 * given schema. Tables that already exist are left unchanged.
	 */
	static void checkTables(String schemaName) {
		if(!tableExists("__accounts", schemaName)) 
			tableCreate("CREATE TABLE `__accounts` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(200), password varchar(500), email varchar(200), status INT, administrator INT) DEFAULT CHARSET=utf8;");
		
		if(!tableExists("__role", schemaName)) 
			tableCreate("CREATE TABLE `__role` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, role varchar(200) NOT NULL) DEFAULT CHARSET=utf8;");
		
		if(!tableExists("__accountroles", schemaName)) 
			tableCreate("CREATE TABLE `__accountroles` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, accountid INT NOT NULL, roleid INT NOT NULL ) DEFAULT CHARSET=utf8;");
		
		if(!tableExists("__projects", schemaName)) 
			tableCreate("CREATE TABLE `__projects` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100) NOT NULL, start DATETIME, end DATETIME, status INT, owner INT, authentication VARCHAR(50), log VARCHAR(20)) DEFAULT CHARSET=utf8;");
		
		if(!tableExists("__projectassignment", schemaName)) 
			tableCreate("CREATE TABLE `__projectassignment` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, projectid INT, accountid INT, roleid INT) DEFAULT CHARSET=utf8;");

		if(!tableExists("__library", schemaName)) 
			tableCreate("CREATE TABLE `__library` (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, quid VARCHAR(200), type VARCHAR(50), accountid INT, public INT, subject VARCHAR(200), qml TEXT, dateadded DATETIME) DEFAULT CHARSET=utf8;");
	}

	/**
	 * This runs any single SQL statement and is also used for the seed INSERTs. Errors are printed
	 * and swallowed, so a failed statement does not stop the login.
	 */
	static void tableCreate(String sql) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		Connection conn = null;
		Statement st = null;
		try {
			conn = ds.getConnection();
			st = conn.createStatement();
			st.execute(sql);
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (st != null)
					st.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * The result is true only when the count is exactly 1. A SQL error leaves it false, which
	 * makes checkTables attempt the CREATE.
	 */
	static boolean tableExists(String name, String schemaName) {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		Statement st = null;
		Connection conn = null;
		boolean exists = false;
		try {
			conn = ds.getConnection();
			st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE TABLE_NAME=\""+name+"\" AND TABLE_SCHEMA=\""+schemaName+"\";");
			if (rs.next()) {
				if (rs.getInt(1) == 1)
					exists = true;
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return exists;
	}
	/**
	 * The password the account admin gets on a fresh database: adminpassword in
	 * WEB-INF/projects.properties.
	 */
	static String adminPassword() {
		// If the file is missing or unreadable, the exception is printed and the properties stay
		// empty, so the method returns null.
		Properties pp = new Properties();
		try (InputStream in = new FileInputStream(Resources.ResolveFile("/WEB-INF/projects.properties"))) {
			pp.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pp.getProperty("adminpassword");
	}

	/**
	 * The result is true only when exactly one account is named "admin". A count of 0 or 2 gives
	 * false and triggers the seeding inserts.
	 */
	static boolean adminExists() {
		BasicDataSource ds = (BasicDataSource) RWT.getApplicationContext().getAttribute("datasource");
		Statement st = null;
		Connection conn = null;
		boolean exists = false;
		try {
			conn = ds.getConnection();
			st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM `__accounts` WHERE name=\"admin\"");
			if (rs.next()) {
				if (rs.getInt(1) == 1)
					exists = true;
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return exists;
	}
}
