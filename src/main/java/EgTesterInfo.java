/**
 * The settings that the tests read from the agent's settings file.
 */
public class EgTesterInfo extends EgConfigInfo
{
	public EgTesterInfo(String component)
	{
		super(component);
	}

	/** The field separator of detailed diagnosis lines. */
	public String getDDSeparator1()
	{
		// This gives null when DDSeparator is missing from the section.
		return settings.getValue(section, "DDSeparator");
	}
}
