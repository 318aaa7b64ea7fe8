/*
 * Browser tests that drive the manager web application through Selenium: logging in, moving
 * between pages, switching the language and changing a password. Before each test the application
 * is started and a new browser is opened, and the browser is quit afterwards. Pages are checked by
 * waiting for visible text through WebApps.text and by waiting on the URL fragment. Some tests
 * write rows straight into the database over JDBC and delete them in a finally block, so a failed
 * step still removes them.
 */
package de.evsania.qtafi.surveymanager;

import static de.evsania.qtafi.surveymanager.WebApps.login;
import static de.evsania.qtafi.surveymanager.WebApps.text;
import static de.evsania.qtafi.surveymanager.WebApps.waiting;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;

import de.evsania.qtafi.surveymanager.auth.SecurityManager;

/** Logging in, moving around and logging out, in the browser. */
public class ManagerTest {
	/**
	 * Assigned by open before each test and quit by close after it.
	 */
	private WebDriver driver;

	@Before
	public void open() throws Exception {
		// Here the application is started before every test, while ProjectsTest starts it once per
		// class.
		WebApps.start();
		driver = WebApps.browser();
	}

	@After
	public void close() {
		driver.quit();
	}

	/**
	 * Waits for the #home fragment and then for the "Home" text, so the caller goes on only once
	 * the page has been drawn, not just routed.
	 */
	private void home() {
		waiting(driver).until(ExpectedConditions.urlContains("#home"));
		text(driver, "Home");
	}

	@Test
	public void adminLogsInAndAWrongPasswordStaysOnTheLoginPage() throws Exception {
		login(driver, "admin", "wrong");
		text(driver, "The name or the password is wrong.");
		// The error text alone would not show that the session stayed off the home page, so the
		// URL is checked too.
		assertFalse(driver.getCurrentUrl().contains("#home"));

		// with "Remember me" ticked the login leaves Shiro's rememberMe cookie
		login(driver, "admin", "12345", true);
		home();
		text(driver, "Account:");
		assertNotNull(driver.manage().getCookieNamed("rememberMe"));
		try (Connection c = WebApps.db(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT administrator FROM `__accounts` WHERE name='admin'")) {
			// Only checks that an admin row exists; the administrator column's value is not
			// compared.
			assertTrue(rs.next());
		}
	}

	@Test
	public void homeListsTheAccountsProjectsAndTheBreadcrumbAndHistoryMoveBack() throws Exception {
		// The millisecond suffix keeps reruns apart: at a clock ending in 1234567 the name is
		// "hometest34567".
		String name = "hometest" + System.currentTimeMillis() % 100000;
		try (Connection c = WebApps.db()) {
			// Generated keys are requested so the new project's id can go into the assignment row
			// below.
			PreparedStatement ps = c.prepareStatement("INSERT INTO `__projects` (name, start, end, status, authentication, log) "
					+ "VALUES (?, NOW(), NOW() + INTERVAL 1 DAY, 0, 'PIN', 'on')", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, name);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			// Home must list the project for admin, so these fixed account and role ids have to
			// match the admin account the test logs in as.
			PreparedStatement as = c.prepareStatement("INSERT INTO `__projectassignment` (projectid, accountid, roleid) VALUES (?, 1, 1)");
			as.setInt(1, keys.getInt(1));
			as.executeUpdate();
		}
		try {
			login(driver, "admin", "12345");
			home();
			text(driver, name).click();
			waiting(driver).until(ExpectedConditions.urlContains("#project|" + name));
			text(driver, "Project " + name);

			// Back and forward must move between the #home and #project|name fragments, and each
			// must draw its own page again.
			driver.navigate().back();
			home();
			text(driver, name);
			driver.navigate().forward();
			text(driver, "Project " + name);

			text(driver, "Home").click();
			home();
			text(driver, name);
		} finally {
			WebApps.removeProject(name);
		}
	}

	@Test
	public void theLanguageBoxRebuildsThePage() throws Exception {
		login(driver, "admin", "12345");
		home();
		// Drops any fragment and appends #account: ".../manager#home" becomes
		// ".../manager#account".
		driver.get(driver.getCurrentUrl().replaceAll("#.*", "") + "#account");
		WebElement before = text(driver, "Change password");
		driver.findElement(By.cssSelector("input[readonly]")).click();
		text(driver, "de").click();
		// Staleness of the element found before the switch shows that the page was rebuilt rather
		// than changed in place.
		waiting(driver).until(ExpectedConditions.stalenessOf(before));
		text(driver, "Change password");
	}

	@Test
	public void theAccountPageChangesThePasswordAndLogsOut() throws Exception {
		String name = "acct" + System.currentTimeMillis() % 100000;
		try (Connection c = WebApps.db(); PreparedStatement ps = c.prepareStatement(
				"INSERT INTO `__accounts` (name, password, status, administrator) VALUES (?, ?, 1, 0)")) {
			ps.setString(1, name);
			// Stored as the application's own password service hashes it, so the login form
			// accepts "first1".
			ps.setString(2, SecurityManager.passwordService.encryptPassword("first1"));
			ps.executeUpdate();
		}
		try {
			login(driver, name, "first1");
			home();
			changePassword("second2");
			text(driver, "Logout").click();
			text(driver, "Log in");
			// After the change the old password must be refused and the new one accepted.
			login(driver, name, "first1");
			text(driver, "The name or the password is wrong.");
			login(driver, name, "second2");
			home();
		} finally {
			try (Connection c = WebApps.db(); PreparedStatement ps = c.prepareStatement("DELETE FROM `__accounts` WHERE name=?")) {
				ps.setString(1, name);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Types the same password into both fields of the dialog, the password and its confirmation,
	 * and returns only once no password field is left, that is, once the dialog has closed.
	 */
	private void changePassword(String password) {
		driver.get(driver.getCurrentUrl().replaceAll("#.*", "") + "#account");
		text(driver, "Change password").click();
		waiting(driver).until(d -> d.findElements(By.cssSelector("input[type=password]")).size() == 2);
		for (WebElement input : driver.findElements(By.cssSelector("input[type=password]"))) {
			input.sendKeys(password);
		}
		text(driver, "OK").click();
		waiting(driver).until(d -> d.findElements(By.cssSelector("input[type=password]")).isEmpty());
	}
}
