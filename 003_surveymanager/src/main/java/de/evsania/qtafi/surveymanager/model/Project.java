/*
 * Adds owner, URL, dates, modes and a status flag to the id and name from ProjectInfo; deploy and
 * undeploy switch the flag. The date checks compare against the current time on every call.
 */
package de.evsania.qtafi.surveymanager.model;

import java.io.Serializable;
import java.util.Date;

public class Project extends ProjectInfo implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final int STATUS_OFFLINE = 0;
	public static final int STATUS_ONLINE = 1;

	public String owner;
	public String url;
	public Date startdate;
	public Date enddate;
	public String authenticationmode;
	public String logmode;
	public int status;
	public String asRole;
	public int asRoleid;

	public Project(int id, String name) {
		super(id, name);
	}

	public void deploy(){
		status = STATUS_ONLINE;
	}
	public void undeploy(){
		status = STATUS_OFFLINE;
	}

	
	
	public boolean isOnline(){
		if(status == STATUS_ONLINE)
			return true;
		return false;
	}
	/**
	 * Needs startdate to be non-null; enddate is read only when the start is not in the future.
	 * Example: a start yesterday and an end an hour ago gives true.
	 */
	public boolean isFinished(){
		final Date now = new Date();
		if(startdate.after(now)) return false;
		if(enddate.before(now)) return true;
		return false;
	}
	public boolean isSetup(){
		final Date now = new Date();
		if(startdate.after(now)) return true;
		return false;
	}
}
