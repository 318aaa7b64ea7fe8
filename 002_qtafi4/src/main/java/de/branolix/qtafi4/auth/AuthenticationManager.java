/*
 * Works out who is calling and logs users in according to the project's configured authentication
 * type. getAuthentication builds an Authentication from the request's session id. In the SETUP
 * runtime it checks the session attribute "__id" that login writes; otherwise it asks the
 * SQLCommunicator whether the id is stored for the project. login hands off to configuredLogin,
 * which checks the token by type and, at runtime, records or refreshes the id through the
 * communicator. A failed check leaves an AnonymUser principal and throws; PIN checks try stored
 * credentials first, then a per-project users table.
 */
package de.branolix.qtafi4.auth;

import de.branolix.qtafi4.AuthenticationType;
import de.branolix.qtafi4.ProjectConfiguration;
import de.branolix.qtafi4.QMLRequest;
import de.branolix.qtafi4.Runtime;
import de.branolix.qtafi4.data.AnonymUser;
import de.branolix.qtafi4.data.PreviewUser;
import de.branolix.qtafi4.data.SurveyUser;
import de.branolix.qtafi4.persistence.SQLCommunicator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.codec.binary.Base64;

/**
 * Authentication Controller.
 * 
 * Creates, saves and logs in users.
 */
public class AuthenticationManager {
	
	/**
	 * Resource name that validateXMLPin asks the project configuration to open for its user
	 * entries.
	 */
	private static final String USER_XML = "user.xml";
	
	/**
	 * Store used to look up and record session ids and credentials; its datasource also supplies
	 * connections for the PIN query.
	 */
	private final SQLCommunicator communicator;
	
	public AuthenticationManager(SQLCommunicator communicator) {
		this.communicator = communicator;
	}
	
	/**
	 * A new session id is generated on the request before the Authentication is built, so the
	 * unauthenticated AnonymUser is keyed to the fresh id.
	 */
	public Authentication newAuthentication(final QMLRequest request) {
		request.newSessionId();
		final Authentication auth = new Authentication(request.getSessionId());
		auth.setAuthenticated(false);
		auth.setPrincipal(new AnonymUser());
		return auth;
	}
	
	/**
	 * Authenticated only when an earlier successful login recorded this session: through the HTTP
	 * session in SETUP, through the communicator otherwise.
	 */
	public Authentication getAuthentication(final QMLRequest request) {
		if (request.getProjectConfiguration().getRuntime() == Runtime.SETUP) {
			final Authentication auth = new Authentication(request.getSessionId());
			HttpSession sess = request.getHttpRequest().getSession();
			Object id = sess.getAttribute("__id");
			// Only a session whose "__id" attribute, written by login, equals the current session
			// id counts as a preview login.
			if (id != null && id.equals(request.getSessionId())) {
				auth.setAuthenticated(true);
				auth.setPrincipal(new PreviewUser(auth.getId()));
			} else {
				auth.setPrincipal(new AnonymUser());
			}
			return auth;
		}
		final Authentication auth = new Authentication(request.getSessionId());
		// Outside SETUP the id must already be stored for this project, for example by appendID
		// during an earlier login.
		if (communicator.existsID(auth, request.getProjectConfiguration().getProjectName())) {
			auth.setAuthenticated(true);
			loadUser(auth);
		} else {
			auth.setPrincipal(new AnonymUser());
		}
		return auth;
	}
	
	/**
	 * The principal carries only the id; no further user data is read here.
	 */
	private void loadUser(final Authentication auth) {
		final SurveyUser principal = new SurveyUser(auth.getId());
		auth.setPrincipal(principal);
	}
	
	/**
	 * On success the principal becomes a SurveyUser; on failure the Authentication is reset to an
	 * AnonymUser and the caller gets INVALID_CREDENTIALS.
	 */
	public void login(final Authentication auth, final AuthenticationToken token) throws AuthenticationError {
		if (configuredLogin(auth, token)) {
			// login successful
			auth.setAuthenticated(true);
			final SurveyUser principal = new SurveyUser(auth.getId());
			auth.setPrincipal(principal);
			// In SETUP the id goes into the HTTP session rather than the database, which is where
			// getAuthentication looks for it in that runtime, and the user is sent to request page
			// 2.
			if (token.getQMLRequest().getProjectConfiguration()
					.getRuntime() == Runtime.SETUP) {
				HttpSession sess = token.getQMLRequest().getHttpRequest()
						.getSession();
				System.out.println("login");
				sess.setAttribute("__id", auth.getId());
				principal.setRequestPage(2);
			}
		} else {
			// login failed -> reset bean to AnonymUser
			auth.setPrincipal(new AnonymUser());
			throw new AuthenticationError(AuthenticationError.INVALID_CREDENTIALS);
		}
	}
	
	/**
	 * Decides by the project's AuthenticationType whether the token is accepted and, at runtime,
	 * records the id. It is synchronized, so check-then-write sequences such as COOKIE's existsID
	 * then appendID do not interleave between threads using this manager.
	 */
	private synchronized boolean configuredLogin(final Authentication auth, final AuthenticationToken token) {
		// SETUP never writes ids: NO rejects, OPEN accepts, PIN and URL both read the "__pin"
		// parameter, and any other type returns false.
		if (token.getQMLRequest().getProjectConfiguration()
				.getRuntime() == Runtime.SETUP) {
				// only preview at setup
				if (token.getQMLRequest().getProjectConfiguration()
						.getAuthentication() == AuthenticationType.NO) {
					return false;
				}
				if (token.getQMLRequest()
						.getProjectConfiguration()
						.getAuthentication() == AuthenticationType.OPEN) {
					return true;
				}
				if (token.getQMLRequest()
						.getProjectConfiguration()
						.getAuthentication() == AuthenticationType.PIN
						|| token.getQMLRequest()
								.getProjectConfiguration()
								.getAuthentication() == AuthenticationType.URL) {
					String pass = token.getCredentials();
					if (pass == null) {
						return false;
					}
					System.out.println("PIN received");
					// A PIN already stored as credentials is accepted first; otherwise it must
					// match exactly one row in the users table.
					if (communicator.existsCredentials(pass,
							token.getProjectName())) {
						System.out.println("PIN exists");
						auth.setCredentials(token.getCredentials());
						return true;
					}
					if (validatePin(pass, token.getQMLRequest()
							.getProjectConfiguration(), auth)) {
						auth.setCredentials(token.getCredentials());
						return true;
					} else {
						return false;
					}
				}
				// COOKIE or unknown
				return false;
			} else {// runtime
			
			System.out.println("configured login "
					+ token.getQMLRequest().getProjectConfiguration()
							.getAuthentication());
			// not authenticated
			if (token.getQMLRequest()
					.getProjectConfiguration()
					.getAuthentication() == AuthenticationType.NO) {
				return false;
			}
			// just log in without authentication
			if (token.getQMLRequest()
					.getProjectConfiguration()
					.getAuthentication() == AuthenticationType.OPEN) {
				// OPEN accepts anyone and stores a new id record for this session.
				communicator.appendID(auth, token.getProjectName());
				return true;
			}
			if (token.getQMLRequest()
					.getProjectConfiguration()
					.getAuthentication() == AuthenticationType.COOKIE) {
				// COOKIE accepts any caller; the id is appended only when not yet stored, so
				// repeat requests from the same session don't add it twice.
				if (!communicator.existsID(auth, token.getProjectName())) {
					communicator.appendID(auth, token.getProjectName());
				}
				return true;
			}
			if (token.getQMLRequest()
					.getProjectConfiguration()
					.getAuthentication() == AuthenticationType.PIN) {
				String pass = token.getCredentials();
				if (pass == null) {
					return false;
				}
				System.out.println("PIN received");
				// Known credentials refresh the existing id record through updateID; a PIN found
				// only in the users table is new, so its id is appended instead.
				if (communicator.existsCredentials(pass,
						token.getProjectName())) {
					System.out.println("PIN exists");
					auth.setCredentials(token.getCredentials());
					communicator.updateID(auth, token.getProjectName());
					return true;
				}
				if (validatePin(pass, token.getQMLRequest()
						.getProjectConfiguration(), auth)) {
					auth.setCredentials(token.getCredentials());
					communicator.appendID(auth, token.getProjectName());
					return true;
				} else {
					return false;
				}
			}
			if (token.getQMLRequest()
					.getProjectConfiguration()
					.getAuthentication() == AuthenticationType.URL) {
				// The whole query string is the PIN, decoded as UTF-8 first, so "?ab%20c" is
				// checked as "ab c".
				String query = token.getQMLRequest().getHttpRequest()
						.getQueryString();
				if (query == null) {
					return false;
				}
				System.out.println("URL query received");
				try {
					query = URLDecoder.decode(query, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				if (communicator.existsCredentials(query,
						token.getProjectName())) {
					System.out.println("URL existsCredentials");
					auth.setCredentials(query);
					communicator.updateID(auth, token.getProjectName());
					return true;
				}
				if (validatePin(query, token.getQMLRequest()
						.getProjectConfiguration(), auth)) {
					auth.setCredentials(query);
					communicator.appendID(auth, token.getProjectName());
					return true;
				}
			}
			if (token.getQMLRequest()
					.getProjectConfiguration()
					.getAuthentication() == AuthenticationType.URLBASE64) {
				String query = token.getQMLRequest().getHttpRequest()
						.getQueryString();
				if (query == null) {
					return false;
				}
				// The query string is Base64 of a form-encoded list. After decoding, the "__pin"
				// pair gives the PIN and every other key=value pair becomes a property on the
				// Authentication.
				String decoded = new String(Base64.decodeBase64(query.getBytes()));
				try {
					decoded = URLDecoder.decode(decoded, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				String pin = "";
				String[] sp = decoded.split("&");
				for (String p : sp) {
					// Pairs that don't split into exactly two parts are skipped, e.g. "a=b=c",
					// "flag" or "a=".
					String[] kv = p.split("=");
					if (kv.length == 2) {
						String key = kv[0];
						String val = kv[1];
						if (key.equals("__pin")) {
							pin = val;
						} else {
							auth.putProperty(kv[0], kv[1]);
						}
					}
				}
				if (communicator.existsCredentials(pin,
						token.getProjectName())) {
					auth.setCredentials(pin);
					communicator.updateID(auth, token.getProjectName());
					return true;
				}
				if (validatePin(pin, token.getQMLRequest()
						.getProjectConfiguration(), auth)) {
					auth.setCredentials(pin);
					communicator.appendID(auth, token.getProjectName());
					return true;
				}
				return false;
			}
		}// else runtime
		return false;
	}
	
	public void logout() {
	}

	protected boolean validatePin(String pin, final ProjectConfiguration config, final Authentication auth) {
		return validateSQLPin(pin, config, auth);
	}

	/**
	 * Looks in the "qtafi" schema for a table named after the project plus ".users" by counting
	 * its columns, so a project without that table gives false instead of a query error. The PIN
	 * is valid only when exactly one row matches, so both no match and duplicates fail.
	 */
	protected boolean validateSQLPin(String pin,final ProjectConfiguration config,final Authentication auth) {
		Connection conn = null;
		boolean valid = false;
		try {
			conn = communicator.datasource.getConnection();
			PreparedStatement pst = conn.prepareStatement("SELECT count(*) FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_SCHEMA`=? AND `TABLE_NAME`=?");
			pst.setString(1, "qtafi");
			pst.setString(2, config.getProjectName() + ".users");
			ResultSet res = pst.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
						pst.close();
						// Backticks keep the dotted name as one table identifier; only the PIN is
						// bound as a parameter.
						pst = conn.prepareStatement("SELECT count(n) as c FROM `" + config.getProjectName() + ".users` WHERE pin=?");
						pst.setString(1, pin);
						ResultSet res2 = pst.executeQuery();
						if (res2.next()) {
							if (res2.getInt(1) == 1) {
								valid = true;
							}
						}
					pst.close();
				}
			}
		} catch (SQLException ex) {
			// An SQL error leaves valid false, so the login is refused; the connection is still
			// closed in finally.
			ex.printStackTrace();
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return valid;
	}
	
	/**
	 * Streams the user.xml resource looking for a user element whose pin text, trimmed, equals the
	 * given PIN. The user's other child elements are collected and copied into the Authentication
	 * properties when that user closes.
	 */
	protected boolean validateXMLPin(String pin,final ProjectConfiguration config,final Authentication auth) {
		char[] pass = pin.toCharArray();
		try {
			XMLInputFactory inputf = XMLInputFactory.newInstance();
			inputf.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLEventReader xmlreader = inputf
					.createXMLEventReader(config.getConfigurationResource(USER_XML));
			boolean insideuser = false;
			boolean valid = false;
			HashMap<String, String> userdata = new HashMap<String, String>();
			while (xmlreader.hasNext()) {
				XMLEvent xe = xmlreader.nextEvent();
				if (xe.getEventType() == XMLEvent.START_ELEMENT) {
					if (xe.asStartElement().getName().getLocalPart()
							.equals("user")) {
						insideuser = true;
						continue;
					}
					// getElementText reads through the child's end tag, so that END_ELEMENT never
					// reaches the branch below.
					if (insideuser) {
						if (xe.asStartElement().getName().getLocalPart()
								.equals("pin")) {
							if (Arrays.equals(pass, xmlreader.getElementText()
									.trim().toCharArray())) {
								auth.setCredentials(pin);
								valid = true;
							}
						} else {
							userdata.put(xe.asStartElement().getName()
									.getLocalPart(), xmlreader.getElementText());
						}
					}
				} else if (xe.getEventType() == XMLEvent.END_ELEMENT) {
					if (xe.asEndElement().getName().getLocalPart()
							.equals("user")) {
						insideuser = false;
						// The first user found with a matching PIN ends the scan; a stream error
						// or no match returns false.
						if (valid) {
							for (String key : userdata.keySet()) {
								auth.putProperty(key, userdata.get(key));
							}
							return true;
						}
					}
				}
			}
		} catch (XMLStreamException ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
