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
	 * @param login user to check
	 * @return boolean
	 */
	public boolean isBookable(long projectNr, String login);

	/**
	 * Return the hours booked for a week.
	 * 
	 * @param date in the week
	 * @return array of hours
	 */
	public Hour[] getHours(String date);

	/**
	 * Book hours for a week.
	 * 
	 * @param date for the week
	 * @param hours array of hours
	 */
	public void setHours(String date, Hour[] hours);

	/**
	 * Get the timecart status from the database.
	 * 
	 * @param date to get
	 * @return -1: no timecart 0: not finished 1: finished
	 */
	public long getTimecartStatus(String date);

	/**
	 * Set the timecart status.
	 * 
	 * @param date to set
	 */
	public void setTimecartStatus(String date, int yyyy, int ww);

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
	public boolean changePassword(String password, String username);
}
