/*
 * Measures transport activity by reading TPALOG rows whose TRTIME lies inside a window that moves
 * forward on each call, and turning them into seven counts and percentages. getCTSInfo takes the
 * window end from the SAP system time, queries the table through getTblData with the field list
 * from getFldCSV, and classifies each row by return code. Rows with return code 4, 8 or 12 and
 * above also become separator-joined detail lines kept in three public lists, which grow across
 * calls until freeTest replaces them. computeMeasures hands the seven values to addNewMeasure in
 * debugMeasureNames order.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class AsAbapCtsTest extends AsAbapTblBase
{
	String sysnr;
	String user;
	String pass;
	String     thisServer = null;
	
	private static final String         thisTestDateFormat = "yyyyMMddHHmmss";
	public  ArrayList   partialSucessDDArrayList			= new ArrayList();
	public  ArrayList   criticalErrorsDDArrayList			= new ArrayList();
	public  ArrayList   suceesWithWarningDDArrayList		= new ArrayList();
	/**
	 * Separator placed between the fields of each detail line; shared by all instances and filled
	 * by the first constructor that finds it empty.
	 */
	private static String fieldSep = "";
    /**
     * Lock object guarding the one-time setup of fieldSep.
     */
    private static String syncLock = new String("x");
   	/* End time stamp of the previous measurement */
	String 				lastCreationTimeStamp				= null;

//	This ArrayList represents the metrics of measurements for Transport result.
	public static final ArrayList debugMeasureNames = new ArrayList();
	/**
	 * The lists returned by getCTSInfo hold their values in this same order, and the constructor
	 * uses the count of seven as the measure count.
	 */
	static
	{
		debugMeasureNames.add("Total number of exports");
		debugMeasureNames.add("Number of successful exports");
		debugMeasureNames.add("Number succeeded with warning");
		debugMeasureNames.add("Number of partial success");
		debugMeasureNames.add("Percentage of partial success");
		debugMeasureNames.add("Number with critical errors");
		debugMeasureNames.add("Percentage of critical errors");
	}

//  ---------- Column indexes of the CTS transport log rows -------------------
	public static final int TRTIME      			= 0;		//Time Stamp in the format YYYYMMDDhhmmss
	public static final int TRKORR      			= 1;		//CTS Transport Number
	public static final int TARSYSTEM   			= 2;		//Target System ID
	public static final int TRCLI       			= 3;		//Source Client
	public static final int TRSTEP      			= 4;		//CTS processing step
	public static final int ALLCLI      			= 5;		//Transports for all clients (by import)
	public static final int PROJECT		      		= 6;		//Corresponding project
	public static final int TRUSER		  			= 7;		//User who released the request
	public static final int RETCODE       			= 8;		//Return code for current step
	public static final int HOST       				= 9;		//Host name on which the process was started
	public static final int ADMIN					= 10;		//User who has initiated the step
	/**
	 * Each column constant above equals the position of its name here, and row values are read
	 * back by those constants, so the two must stay aligned when a column is added or moved.
	 */
	public static final ArrayList fieldNamesList;
	static
	{
		fieldNamesList = new ArrayList();
		fieldNamesList.add("TRTIME");
		fieldNamesList.add("TRKORR");
		fieldNamesList.add("TARSYSTEM");
		fieldNamesList.add("TRCLI");
		fieldNamesList.add("TRSTEP");
		fieldNamesList.add("ALLCLI");
		fieldNamesList.add("PROJECT");
		fieldNamesList.add("TRUSER");
		fieldNamesList.add("RETCODE");
		fieldNamesList.add("HOST");
		fieldNamesList.add("ADMIN");
	}

	/**
	 * Maps the one-character TRSTEP code of a row to a readable step name for the detail line; a
	 * code not listed gives null, which string concatenation prints as "null".
	 */
	private static final Hashtable stepMappingHashtable = new Hashtable();
	static 
	{
		stepMappingHashtable.put("#"   , "Convert ADO Data File");
		stepMappingHashtable.put("("   , "Unlock Development Environment");
		stepMappingHashtable.put(")"   , "Lock Development Environment");
		stepMappingHashtable.put("<"   , "Forward to Follow-On System(s)");
		stepMappingHashtable.put("+"   , "Activate Nametabs");
		stepMappingHashtable.put("-"   , "Activate Nametabs with DDL");
		stepMappingHashtable.put("0"   , "Remove Lock for DDL Execution with Transport");
		stepMappingHashtable.put("1"   , "Start Database Instance");
		stepMappingHashtable.put("2"   , "Stop Database Instance");
		stepMappingHashtable.put("3"   , "Start R/3 Instance");
		stepMappingHashtable.put("4"   , "Stop R/3 Instance");
		stepMappingHashtable.put("5"   , "Activate Report Sources (MST Only)");
		stepMappingHashtable.put("6"   , "Activate DDIC Runtime Descriptions (Nametabs)");
		stepMappingHashtable.put("7"   , "touchall");
		stepMappingHashtable.put("8"   , "Reset All SAP Buffers (/$SYNC)");
		stepMappingHashtable.put("9"   , "Lock DDL Execution with Transport");
		stepMappingHashtable.put("A"   , "Activation");
		stepMappingHashtable.put("B"   , "TACOB Activation");
		stepMappingHashtable.put("C"   , "C Objects (Release C Source Transports)");
		stepMappingHashtable.put("D"   , "ADO Import");
		stepMappingHashtable.put("E"   , "Main Export");
		stepMappingHashtable.put("F"   , "Export C Source Transports");
		stepMappingHashtable.put("G"   , "Generation");
		stepMappingHashtable.put("H"   , "ABAP Dictionary Import");
		stepMappingHashtable.put("I"   , "Main Import");
		stepMappingHashtable.put("L"   , "Command File Import");
		stepMappingHashtable.put("M"   , "MC_ENQ Activation");
		stepMappingHashtable.put("N"   , "Conversion");
		stepMappingHashtable.put("O"   , "Conversion Requested from SE14");
		stepMappingHashtable.put("P"   , "Test Import");
		stepMappingHashtable.put("Q"   , "Results Confirmation");
		stepMappingHashtable.put("R"   , "XPRAs");
		stepMappingHashtable.put("S"   , "Distribution (DDIC Changes to Conversion Prog. and mvntabs)");
		stepMappingHashtable.put("T"   , "Table Import");
		stepMappingHashtable.put("U"   , "Logical Import");
		stepMappingHashtable.put("V"   , "Version Management");
		stepMappingHashtable.put("X"   , "ADO Export");
		stepMappingHashtable.put("\\"   , "Activate Nametabs with Special Actions");
		stepMappingHashtable.put("a"   , "Set Stop Mark");
		stepMappingHashtable.put("c"   , "Kernel Copy");
		stepMappingHashtable.put("d"   , "Delete Stop Mark");
		stepMappingHashtable.put("e"   , "Preparation for Export");
		stepMappingHashtable.put("f"   , "Check Whether Buffers Can Be Written to");
		stepMappingHashtable.put("g"   , "Import Queue Adjustment");
		stepMappingHashtable.put("h"   , "Accelerated DDIC Import");
		stepMappingHashtable.put("i"   , "Accelerated Main Import");
		stepMappingHashtable.put("l"   , "Accelerated Command File Import");
		stepMappingHashtable.put("m"   , "Create cofile");
		stepMappingHashtable.put("n"   , "Convert Matchcode and Enqueue Objects");
		stepMappingHashtable.put("t"   , "R3trans Database Connection");
		stepMappingHashtable.put("v"   , "Create Versions After Import");
		stepMappingHashtable.put("w"   , "Create Versions Before Import");
		stepMappingHashtable.put("{"   , "Lock SAP System Against User Logon");
		stepMappingHashtable.put("}"   , "Unlock SAP System for User Logon");
		stepMappingHashtable.put("~"   , "Delete Nametabs"); 
	}

			
	public AsAbapCtsTest(String[] argv)
	{
		super(argv);
		setMeasureCount(debugMeasureNames.size());
		// The check is repeated inside the lock so that when several instances are built at once
		// only one fetches the separator; if the fetched value is empty, the next constructor
		// fetches it again.
		if (fieldSep.length() == 0)
		{
			synchronized(syncLock)
			{
				if (fieldSep.length() == 0)
				{
					EgTesterInfo testerinfo = new EgTesterInfo("agent");
					fieldSep = testerinfo.getDDSeparator1();
				}
			}
		}
    }


	private String getFldCSV()
	{

		StringBuffer fieldsCSV = new StringBuffer();
		int i=0;
		// The loop stops one short of the end so the last name is appended without a trailing
		// comma, giving "TRTIME,TRKORR,...,ADMIN".
		for( i =0; i < fieldNamesList.size()-1; i++)
		{
			fieldsCSV.append(fieldNamesList.get(i)).append(",");
		}
		fieldsCSV.append(fieldNamesList.get(i));

		printOut("DEEP DEBUG : fields CSV is "+fieldsCSV.toString());

		return fieldsCSV.toString();
	}

	/**
	 * Returns seven values in debugMeasureNames order for rows with TRTIME strictly between the
	 * previous end stamp and the current SAP time; the detail line of each row with return code 4, 8,
	 * or 12 and above is appended to the instance list of its outcome.
	 */
	ArrayList getCTSInfo()
	{
		/* This List holds the format of the CTS information */
		ArrayList CTSTableData			 	   = new ArrayList();

		String    CTSTableName       		   = "TPALOG";

		String 	currentCreationTimeStamp	   = null;

		// Only the first call has no start stamp; it is set one measure period before the current
		// SAP time, so the first window has the length of one period.
		if(this.lastCreationTimeStamp == null)
		{
			/* This time will be the previous time measuring End time */
			this.lastCreationTimeStamp = ctsTimeStamp();
			System.out.println("lastCreationTimeStamp  value is  :"+this.lastCreationTimeStamp);	
		}

		/* Each time getCTSInfo() is called the end date is the current time stamp from SAP */
		currentCreationTimeStamp	  = currentSAPSysTimeStampString();
			
		System.out.println("currentRequestTime   value is  :"+currentCreationTimeStamp);	
		
		String whereClause = "TRTIME > '"+this.lastCreationTimeStamp+"' ";
		String whereClause1 = " AND TRTIME < '"+currentCreationTimeStamp+"' ";
	
		// The window advances before the query runs, so the next call starts at this end stamp
		// whatever the query returns.
		this.lastCreationTimeStamp = currentCreationTimeStamp;

		ArrayList whereClauseList = new ArrayList();
		whereClauseList.add(whereClause);
		whereClauseList.add(whereClause1);
		

		printOut("whereClauseList  value  :"+whereClauseList+"");	

		double sucessfulExports    			  			= 0.0;
		double suceesWithWarning    			  		= 0.0;
		double partialSucess    						= 0.0;
		double criticalErrors    				  		= 0.0;
		double partialSucessInPCT		    			= 0.0;
		double criticalErrorsInPCT		    			= 0.0;

		ArrayList tData									= getTblData(CTSTableName, getFldCSV(), whereClauseList);
		printOut("DEBUG : Got "+(tData == null ? 0 : tData.size())+" rows of table data");
		printOut("DEBUG : Got table data"+tData);

		if( tData == null || tData.isEmpty() )
		{
			// No rows, or no result at all, gives -5.0 for all seven measures instead of zeros.
			CTSTableData.add(new Double(-5.0));
			CTSTableData.add(new Double(-5.0));
			CTSTableData.add(new Double(-5.0));
			CTSTableData.add(new Double(-5.0));
			CTSTableData.add(new Double(-5.0));
			CTSTableData.add(new Double(-5.0));
			CTSTableData.add(new Double(-5.0));
			return CTSTableData;
		}
		else
		{
			// Every row counts toward the total, including rows whose return code matches none of
			// the branches below, such as 6.
			double  totalEntries			        = tData.size();
		
			for(int i=0; i < totalEntries; i++)
			{
				String dd =	"";
				ArrayList rowData   	            = (ArrayList)tData.get(i);
				String trTime                       = (String)rowData.get(TRTIME);
				String trKorr                       = (String)rowData.get(TRKORR);
				String tarSystem                    = (String)rowData.get(TARSYSTEM);
				String trCli                        = (String)rowData.get(TRCLI);
				String trStep                       = (String)rowData.get(TRSTEP);
				String allCli                       = (String)rowData.get(ALLCLI);
				String project                      = (String)rowData.get(PROJECT);
				String trUser                       = (String)rowData.get(TRUSER);
				String retcode                      = (String)rowData.get(RETCODE);
				String host                       	= (String)rowData.get(HOST);
				String admin                        = (String)rowData.get(ADMIN);
				String trStepDescription			= (String)stepMappingHashtable.get(trStep);
				String dateOnlyTimeStamp            = null;
				String timeOnlyTimeStamp            = null;

				// The first eight characters are the date and characters 8 to 13 the time; they
				// are joined as date_time for convertTimeStampForEG, and a stamp shorter than
				// fourteen characters shows "-" for both.
				if( trTime.length() >= 14)
				{
					dateOnlyTimeStamp = trTime.substring(0,8);
					String timeOnly = trTime.substring(8,14);
					timeOnlyTimeStamp = convertTimeStampForEG(dateOnlyTimeStamp+"_"+timeOnly);
				}
				else
				{
					dateOnlyTimeStamp = "-";
					timeOnlyTimeStamp = "-";
				}
				

				System.out.println("dateOnlyTimeStamp  :"+dateOnlyTimeStamp+"     timeOnlyTimeStamp   :"+timeOnlyTimeStamp);	
				
				// A missing or unparsable code comes back as 13, so such a row counts as a
				// critical error.
				double rTcode = getDoubleValueFromReturnCode(retcode);

				if( rTcode == 0 ) 
				{
					sucessfulExports++;
				}
				else if( rTcode == 4 )
				{
					suceesWithWarning++;
					// Detail line of nine separator-joined fields: converted time, a literal "-",
					// transport number, client, step code, step name, project, releasing user and
					// admin; the same layout is used for all three outcomes.
					dd = timeOnlyTimeStamp+fieldSep+"-"+fieldSep+trKorr+fieldSep+trCli+fieldSep+trStep+fieldSep+trStepDescription+fieldSep+project+fieldSep+trUser+fieldSep+admin;
					suceesWithWarningDDArrayList.add(dd);
				}
				else if( rTcode == 8)
				{
					partialSucess++;
					dd = timeOnlyTimeStamp+fieldSep+"-"+fieldSep+trKorr+fieldSep+trCli+fieldSep+trStep+fieldSep+trStepDescription+fieldSep+project+fieldSep+trUser+fieldSep+admin;
					partialSucessDDArrayList.add(dd);
				}
				// Return codes of 12 and above indicate critical errors for each system.
				else if(rTcode >= 12  )
				{
					criticalErrors++;
					dd = timeOnlyTimeStamp+fieldSep+"-"+fieldSep+trKorr+fieldSep+trCli+fieldSep+trStep+fieldSep+trStepDescription+fieldSep+project+fieldSep+trUser+fieldSep+admin;
					criticalErrorsDDArrayList.add(dd);
				}

			}

			if( totalEntries > 0)
			{
				// Percentages are of all rows in the window; for example 2 rows with code 8 out of
				// 10 gives 20.0.
				partialSucessInPCT	= ((partialSucess / totalEntries) * 100);
				criticalErrorsInPCT	= ((criticalErrors/ totalEntries) * 100);
			}
	
			printOut("DEBUG :  totalExports  :"+ totalEntries);
			printOut("DEBUG :  sucessfulExports   :"+ sucessfulExports);
			printOut("DEBUG :  suceesWithWarning   :"+ suceesWithWarning);
			printOut("DEBUG :  partialSucess  :"+ partialSucess);
			printOut("DEBUG :  partialSucessInPCT   :"+ partialSucessInPCT);
			printOut("DEBUG :  criticalErrors   :"+ criticalErrors);
			printOut("DEBUG :  criticalErrorsInPCT   :"+ criticalErrorsInPCT);
		
		
			printOut("DEBUG :  partialSucessDDArrayList   :"+partialSucessDDArrayList);
			printOut("DEBUG :  criticalErrorsDDArrayList   :"+ criticalErrorsDDArrayList);
			printOut("DEBUG :  suceesWithWarningDDArrayList   :"+suceesWithWarningDDArrayList);
			
		
			// Values are added in debugMeasureNames order, which computeMeasures relies on when
			// printing them by index.
			CTSTableData.add(new Double(totalEntries));
			CTSTableData.add(new Double(sucessfulExports));
			CTSTableData.add(new Double(suceesWithWarning));
			CTSTableData.add(new Double(partialSucess));
			CTSTableData.add(new Double(partialSucessInPCT));
			CTSTableData.add(new Double(criticalErrors));
			CTSTableData.add(new Double(criticalErrorsInPCT));
	
		}
		return CTSTableData;
	}

	public void computeMeasures(Hashtable measurements)
	{
		ArrayList ctsValues = getCTSInfo();
		if (ctsValues == null) return;
		// Prints each name beside the value at the same index, then passes the whole list on
		// unchanged.
		for(int i=0; i<debugMeasureNames.size(); i++)
		{
			printOut(debugMeasureNames.get(i)+" : "+ ctsValues.get(i) );
		}
		addNewMeasure(ctsValues);
		printOut("===========================================================");
	}

	/**
	 * Replaces the three detail lists with empty ones; the detail classes read these fields on
	 * each call, so they see the new lists, and until this runs lines from every earlier window
	 * keep accumulating.
	 */
	public void freeTest()
	{	
		this.partialSucessDDArrayList		= new ArrayList();
		this.criticalErrorsDDArrayList		= new ArrayList();
		this.suceesWithWarningDDArrayList	= new ArrayList();
	}


	private double getDoubleValueFromReturnCode(String rTcode)
	{
		// 13 is the default so that a null, blank or non-numeric code falls into the 12-and-above
		// branch; the trim is used only for the blank check, so a code with surrounding spaces
		// fails parseInt and also gives 13.
		double rT = 13;
		if( rTcode != null && rTcode.trim().length() > 0 )
		{
			try
			{
				rT = Integer.parseInt(rTcode);
			}
			catch(Exception e)
			{
			}	
		}
		return rT;
	}

	private String currentSAPSysTimeStampString()
	{	
		
		/* Current time stamp of the SAP system */
		ArrayList SysData = getSystemTimestamp();
	    printOut(" DEBUG  : GetSystemdata Time stamp  :" +SysData );

		// Returns null when no system time is available.
		if( SysData == null) return null;
		
		String timestampText = (String)SysData.get(0);
		String timestampTime = (String)SysData.get(1);    	
		// The two parts are joined with no space and not parsed, unlike in ctsTimeStamp, so this
		// value goes into the where clause as returned.
		String timestamp = timestampText + timestampTime;
		
		return timestamp;
	}
	
    private String ctsTimeStamp()
    {
        /* This is used for Getting TimeStamp of SAP system directly */
        ArrayList 	SysData          = getSystemTimestamp();
        printOut("DEBUG :  GetSystemdata Time stamp  :" +SysData );

		if( SysData == null) return null;
		
         String timestampText = (String)SysData.get(0);
         String timestampTime = (String)SysData.get(1);    	
         // Here the parts are joined with a space and parsed with the SimpleDateFormat from
         // getTimeStampSDF to get milliseconds.
         String timestamp = timestampText + " "+ timestampTime;
        
		long start_time=0;
		SimpleDateFormat sdf = null;
		try
		{
			sdf = getTimeStampSDF();
		
			Date date = sdf.parse(timestamp);
			// If parsing fails the start stays at 0 ms, so the result lies one period before the
			// epoch and the first window reaches back over all earlier rows.
			start_time = date.getTime();
		}
	    catch( Exception e )
        {
            printOut(this.entity+" "+this.reportingName+"    Error  in ctsTimeStamp()  :" +e.getMessage().toString());
            logToErrorFile("Error  ",this.entity+" "+this.reportingName,"Error  in ctsTimeStamp()  :" +e.getMessage().toString());
        }
		
		System.out.println("measurePeriod  :"+measurePeriod);

		int thisPeriod = (int) measurePeriod;  
//		To store last created time stamp value
		long t = start_time - thisPeriod; 

		printOut("Measure period  in milli seconds is "+thisPeriod);
		System.out.println("Time in milliseconds  :"+t);
		
		Date datep =  new Date(t);

		sdf = new SimpleDateFormat(thisTestDateFormat);

		String timeStampString = sdf.format(datep);

		printOut("DEBUG :  end date  :"+timeStampString);

		return timeStampString;
		
    }

    /* ----------------------- */
	/* Development test driver */
	/* ----------------------- */
	public static void main(String[] args)
	{
		
		/* driver test for CTS values for the TR logs*/
		
		for ( int i  = 0; i < args.length; i++) {
			// The value after -password is replaced by its decrypted form before the test is
			// built.
			if ( args[i].equalsIgnoreCase("-password")) {
				args[i+1] = EgCrypt.decrypt(args[i+1]);
				break;
			}
		}

		AsAbapCtsTest testAsABAP = new AsAbapCtsTest(args);

		/* Below loop for testing time-stamp period feature */
		for(int l=0; l<4; l++)
		{
			
			// Four calls 10 seconds apart: the first window spans one measure period, each later
			// one roughly the time since the previous call.
			ArrayList resultData = testAsABAP.getCTSInfo();
			System.out.println("ArrayList  :"+resultData);
			try{
						
				Thread.sleep(10*1000);
					
			}catch(InterruptedException ie){
					ie.printStackTrace();
			}
		}
	}
}
