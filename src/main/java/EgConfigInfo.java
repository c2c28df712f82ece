import com.eg.IniFile;

import java.io.File;

/**
 * The settings of an agent component, read from section [COMPONENT] of
 * <install folder>/component/config/eg_component.ini (for "agent": agent/config/eg_agent.ini).
 */
public class EgConfigInfo
{
	protected IniFile settings;
	protected String section;
	/** The manager's URL, ending in "/", this agent's name, and the proxy (empty host for none). */
	public String managerURL, agentName, proxyHost, proxyPort;
	/** How long an answer of the manager is awaited, in milliseconds. */
	public long responseCodeTimeout;

	public EgConfigInfo(String component)
	{
		// For "agent" the path is <install folder>/agent/config/eg_agent.ini.
		settings = new IniFile(EgInstallInfo.getInstallDir() + File.separator + component + File.separator
				+ "config" + File.separator + "eg_" + component + ".ini");
		// The section is the component upper-cased, so "agent" reads [AGENT].
		section = component.toUpperCase();
		managerURL = settings.getValue(section, "ManagerURL");
		agentName = settings.getValue(section, "AgentName");
		proxyHost = settings.getValue(section, "ProxyHost");
		proxyPort = settings.getValue(section, "ProxyPort");
		// ResponseTimeout must be present and numeric. A missing key or an unreadable file throws
		// NumberFormatException here.
		responseCodeTimeout = Long.parseLong(settings.getValue(section, "ResponseTimeout"));
	}
}
