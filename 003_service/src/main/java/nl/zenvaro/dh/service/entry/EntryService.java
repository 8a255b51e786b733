package nl.zenvaro.dh.service.entry;

import java.util.LinkedHashMap;
import java.util.SortedMap;

import nl.zenvaro.dh.service.Service;

/**
 * Service for hours entry.
 * 
 */
public interface EntryService extends Service
{
	/**
	 * Return project templates
	 * 
	 * @return list of templates
	 */
	public String[] getTemplateNames();

	/**
	 * Return project numbers tied to this template
	 * 
	 * @param templateName
	 * @return list of numbers
	 */
	public Long[] getTemplateProjectNrs(String templateName);

	/**
	 * Add project to this template
	 * 
	 * @param templateName template to modify
	 * @param projectNr project number to add
	 */
	public void addProjectToTemplate(String templateName, long projectNr);

	/**
	 * Remove project from this template
	 * 
	 * @param templateName template to modify
	 * @param projectNr project number to remove
	 */
	public void removeProjectFromTemplate(String templateName, long projectNr);

	/**
	 * Return all candidate projects for a project.
	 * 
	 * @param parent parent project
	 * @return list of projects
	 */
	public Project[] getProjectChilderen(Project parent);

	/**
	 * Return the name of the project.
	 * 
	 * @param projectNr
	 * @return project name
	 */
	public String getProjectName(long projectNr);

	/**
	 * Return if a project can be booked on directly.
	 * 
	 * @param projectNr project number
	 * @param day day to check
	 * @return boolean
	 */
	public boolean isBookable(long projectNr, String day);

	/**
	 * Return the hours booked for a day.
	 * 
	 * @param date the day
	 * @return array of hours
	 */
	public Hour[] getHours(String date);

	/**
	 * Book hours for a day.
	 * 
	 * @param date the day
	 * @param hours array of hours
	 */
	public void setHours(String date, Hour[] hours);

	/**
	 * Get the timecart status from the database.
	 * 
	 * @param date to get
	 * @return 0: no timecart 1: open other: closed
	 */
	public long getTimecartStatus(String date);

	/**
	 * Set the timecart status.
	 * 
	 * @param date to set
	 * @param status the new status
	 * @param oristatus the status the timecart has now
	 */
	public void setTimecartStatus(String date, int status, int oristatus);

	/**
	 * Get the hours total for this day.
	 * 
	 * @param date for the day
	 */
	public double getDayTotal(String date);

	/**
	 * Get the hours totals for this week.
	 * 
	 * @param date for the week
	 */
	public SortedMap<String, Double> getDayTotals(String date);

	/**
	 * Get the hour totals for all projects for this week.
	 * 
	 * @param date for the week
	 */
	public LinkedHashMap<Integer, Double> getProjectTotals(String date);

	/**
	 * Change a users password
	 * 
	 * @return success
	 */
	public boolean changePassword(String oldpwd, String newpwd);
}
