/*
 * Turns the three outcome lists of a CTS test into detailed-diagnosis lines and uploads them, one
 * handler per list. Each handler casts the test it receives, adds the list's entries with addLine,
 * then calls uploadResults and keeps its result in uploadStatus. The lists are only read here, so
 * entries stay on the test until its freeTest replaces them.
 */
import java.util.ArrayList;

public class AsAbapCtsTest_DD extends EgTest_DD
{
	boolean	uploadStatus		= false;
	private AsAbapCtsTest obj = null;

	public AsAbapCtsTest_DD(String reportingName)
    {
        super(reportingName);
    }

    /**
     * Adds each non-empty line of the partial success list (return code 8).
     */
    public void partialSucess_dd(String id, String entity, String subentity,  String testClassName, String variant, String startTime, 
								String rowKey, String roaMachineName, String sampleName, String dimension, EgTest test) 
	{
		try
		{
			obj = (AsAbapCtsTest)test;
			
			ArrayList partialSucessDD = obj.partialSucessDDArrayList;
			
			// An absent or empty list returns before the upload, so nothing is uploaded for this
			// outcome in that case.
			if(partialSucessDD == null || partialSucessDD.isEmpty())
			{
				return;
			}
			
			int size = partialSucessDD.size();
			
			for(int i=0; i < size ; i++)
			{
				String partialSucessDDResult  = (String)partialSucessDD.get(i);
				
				// Null or empty entries are skipped rather than added as blank lines.
				if(partialSucessDDResult != null && partialSucessDDResult.length() > 0)
				{
					addLine(partialSucessDDResult);
				}
			}
		}
		catch (Exception e)
		{
			logToErrorFile("Error",this.getClass().getName()+" "+ e.toString());
			e.printStackTrace();
		}
		// Runs after the first block even if it threw, for example on a test of another class,
		// since that exception is only logged.
		try 
		{
			uploadStatus = uploadResults( id, entity, testClassName, variant, startTime,
											rowKey, roaMachineName, sampleName, dimension);
		}
		catch (Exception ee) 
		{
			ee.printStackTrace();
			logToErrorFile("Error",this.getClass().getName()+"    Exception while uploading");
		}
	}

	public void criticalErrors_dd(String id, String entity, String subentity,  String testClassName, String variant, String startTime, 
								String rowKey, String roaMachineName, String sampleName, String dimension, EgTest test)
	{
		try
		{
			obj = (AsAbapCtsTest)test;
		
			// Lines for return codes 12 and above, which include rows whose code could not be
			// read.
			ArrayList criticalErrorsDD = obj.criticalErrorsDDArrayList;
			
			if(criticalErrorsDD == null || criticalErrorsDD.isEmpty())
			{
				return;
			}
			
			int size = criticalErrorsDD.size();
			
			for(int i=0; i < size ; i++)
			{
				String criticalErrorsDDResult  = (String)criticalErrorsDD.get(i);
				
				if(criticalErrorsDDResult != null && criticalErrorsDDResult.length() > 0)
				{
					addLine(criticalErrorsDDResult);
				}
			}
		}
		catch (Exception e)
		{
			logToErrorFile("Error",this.getClass().getName()+" "+ e.toString());
			e.printStackTrace();
		}
		
		// As in the other handlers, the upload is attempted even after a failure while adding
		// lines.
		try 
		{
			uploadStatus = uploadResults( id, entity, testClassName, variant, startTime,
											rowKey, roaMachineName, sampleName, dimension);
		}
		catch (Exception ee) 
		{
			ee.printStackTrace();
			logToErrorFile("Error",this.getClass().getName()+"    Exception while uploading");
		}
	}

	public void suceesWithWarning_dd(String id, String entity, String subentity,  String testClassName, String variant, String startTime, 
								String rowKey, String roaMachineName, String sampleName, String dimension, EgTest test)
	{
		try
		{
			obj = (AsAbapCtsTest)test;
		
			// Lines for rows with return code 4.
			ArrayList suceesWithWarnings = obj.suceesWithWarningDDArrayList;

			if(suceesWithWarnings == null || suceesWithWarnings.isEmpty())
			{
				return;
			}
			
			int size = suceesWithWarnings.size();
			
			for(int i=0; i < size ; i++)
			{
				String suceesWithWarningResult  = (String)suceesWithWarnings.get(i);
			
				if(suceesWithWarningResult != null && suceesWithWarningResult.length() > 0)
				{
					addLine(suceesWithWarningResult);
				}
			}
		}
		catch (Exception e)
		{
			logToErrorFile("Error",this.getClass().getName()+" "+ e.toString());
			e.printStackTrace();
		}
		// Reached only when the list had entries or the first block threw; an empty list returned
		// earlier.
		try 
		{
			uploadStatus = uploadResults( id, entity, testClassName, variant, startTime,
											rowKey, roaMachineName, sampleName, dimension);
		}
		catch (Exception ee) 
		{
			ee.printStackTrace();
			logToErrorFile("Error",this.getClass().getName()+"    Exception while uploading");
		}
	}

}
