/**
 * Where the agent is installed: the system property installDir, else the working folder. The agent's
 * settings lie in agent/config/ under it.
 */
public class EgInstallInfo
{
	public static String getInstallDir()
	{
		// The property is read on every call, so setting installDir later changes the paths of
		// later calls.
		return System.getProperty("installDir", System.getProperty("user.dir"));
	}
}
