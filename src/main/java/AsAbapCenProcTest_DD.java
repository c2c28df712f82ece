/*
 * Builds the detailed-diagnosis line for one process row from the hash held on the measuring test
 * object, then uploads the results for that row.
 */
import java.util.Hashtable;

public class AsAbapCenProcTest_DD extends EgTest_DD
{
	private AsAbapCenProcTest obj = null;
	boolean	uploadStatus		= false;
	public AsAbapCenProcTest_DD(String reportingName)
	{
		super(reportingName);
		System.out.println("AsAbapCenProcTest_DD  : Inside constructor calling");
	}
	
	/* Adds the detailed diagnosis line for this row and uploads the results */
	public void Display_Status_dd(String id, String entity, String subentity, String testClassName, String variant, String startTime, 
				String rowKey, String roaMachineName, String sampleName, String dimension, EgTest test) 
	{
		System.out.println("AsAbapCenProcTest_DD  : Inside Display_Status_dd calling");
		try
		{
			
			obj = (AsAbapCenProcTest)test;

			String processName = "";
			if(rowKey.startsWith("+"))
			{
				// A key such as "+proc" gives "proc"; a key without the leading plus leaves the
				// name empty for the lookup below.
				processName = rowKey.substring(1,rowKey.length());
			}
			
		  	Hashtable ddHT = obj.ddHash;
				
			if(ddHT.size() == 0)
			{
				// Returning here also skips the upload in the second try block.
				return;
			}

			addLine((String)ddHT.get(processName));
			System.out.println("AsAbapCenProcTest_DD  : addLine calling  :: "+ ddHT.get(processName));
		}
		catch (Exception e)
		{
			logToErrorFile("Error", "AsAbapCenProcTest_DD " + e.toString());
		}
		// The upload still runs when the first block threw, since that exception is only logged.
		try 
		{
			uploadStatus = uploadResults( id, entity, testClassName, variant, startTime,
											rowKey, roaMachineName, sampleName, dimension);
			System.out.println("AsAbapCenProcTest_DD  : Upload status :: "+ uploadStatus);
		}
		catch (Exception ee) 
		{
			logToErrorFile("Error", "AsAbapCenProcTest_DD  : Exception while uploading");
		}
	}
	
}
