/*
 * SessionManager is a Shiro web session manager that treats an unknown session as absent. Both
 * lookups print the exception message to standard error and return null instead of throwing.
 */
package de.evsania.qtafi.surveymanager.auth;

import java.io.Serializable;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;

import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;

public class SessionManager extends DefaultWebSessionManager {
	
	/**
	 * Returning null here lets the caller proceed as if no session exists rather than failing on
	 * an expired or unknown id.
	 */
	@Override
	protected Session retrieveSession(SessionKey sessionkey) throws UnknownSessionException
    {
		try {
			return super.retrieveSession(sessionkey);
		}
		catch (UnknownSessionException ex) {
			System.err.println(ex.getMessage());
			return null;
		}
    }
	@Override
	protected Session retrieveSessionFromDataSource(Serializable sessionId) throws UnknownSessionException
    {
        try {
        	return super.retrieveSessionFromDataSource(sessionId);
        }
        catch (UnknownSessionException ex) {
			System.err.println(ex.getMessage());
        	return null;
        }
    }
}
