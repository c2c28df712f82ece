/*
 * Runs three measurement cycles from the command line after decrypting the password, pausing
 * before each cycle but the first.
 */
import java.util.Hashtable;

public class AsAbapCenProcTest extends AsAbapProcessTest
{
	public AsAbapCenProcTest(String[] argv)
	{
		super(argv);
	}

	/* ----------------------- */
	/* Development test driver */
	/* ----------------------- */
	public static void main(String[] args)
	{
		AsAbapCenProcTest testClassObj = new AsAbapCenProcTest(args);
		testClassObj.decryptPassword();
		// An interrupted cycle is repeated
		for (int i = 1; i <= 3; )
		{
			try
			{
				if(i != 1)
				{
					// 5*60*1000 ms is five minutes; i only advances on a completed cycle.
					Thread.sleep(5*60*1000);
				}
				Hashtable measures = new Hashtable();
				testClassObj.computeMeasures(measures);
				System.out.println("Completed the test cycle   "+i);
				i++;
			}
			catch(InterruptedException ie)
			{
				ie.printStackTrace();
			}
		}
	}
	
}
