package nl.zenvaro.dh.service.entry;

import java.io.Serializable;

/**
 * Project object for the entry service.
 * 
 */
public class Project implements Serializable
{
	public long nr;
	public String name;
	public int type;

	/**
	 * Constructor
	 * 
	 * @param nr
	 * @param name
	 * @param type
	 */
	public Project(long nr, String name, int type)
	{
		this.nr = nr;
		this.name = name;
		this.type = type;
	}

	@Override
	public String toString()
	{
		// Shows name and number only, e.g. "Build (42)"; type is left out.
		return name + " (" + nr + ")";
	}

}
