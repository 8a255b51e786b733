package nl.zenvaro.dh.service;

/**
 * Interface for the services
 * 
 */
public interface Service
{
	/**
	 * Demo
	 * 
	 * @return demo string
	 */
	public String ping();

	/**
	 * Get current username
	 * 
	 * @return current username
	 */
	public String getUsername();

	/**
	 * Check if the user is active in the database
	 * 
	 * @return user is active
	 */
	public boolean checkUserActive();

}
