package nl.zenvaro.dh.service.entry;

import java.io.Serializable;

/**
 * Hours object for the entry service.
 * 
 */
public class Hour implements Serializable
{
	public long nr;
	public long projectnr;
	public double amount;
	public String description;

	/**
	 * Constructor
	 * 
	 * @param nr hour number
	 * @param projectnr project number
	 * @param amount
	 * @param description
	 */
	public Hour(long nr, long projectnr, double amount, String description)
	{
		this.nr = nr;
		this.projectnr = projectnr;
		this.amount = amount;
		this.description = description;
	}

	@Override
	public String toString()
	{
		// Starts with Object's class name and identity hash, so two Hours with equal fields still
		// print differently.
		return super.toString() + ", nr=" + nr + ", projectnr=" + projectnr + ", amount=" + amount +
				", description=" + description;
	}

}
