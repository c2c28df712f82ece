import com.eg.EgUtils;
import com.sap.mw.jco.JCO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Base of the tests that read SAP tables (RFC_READ_TABLE) and the SAP system's clock.
 */
public abstract class AsAbapTblBase extends EgSapGenericTest
{
	public AsAbapTblBase(String[] argv)
	{
		super(argv);
	}

	/**
	 * The rows of table that the where clause lines select, one OPTIONS line each: a list a row of the
	 * trimmed values of the comma-separated fields, in their order; an empty list, with the error
	 * logged, when the call fails.
	 */
	public ArrayList getTblData(String table, String fieldsCSV, ArrayList whereList)
	{
		ArrayList rows = new ArrayList();
		JCO.Function function = getFunction("RFC_READ_TABLE");
		if (function == null)
		{
			return rows;
		}
		function.getImportParameterList().setValue(table, "QUERY_TABLE");
		// RFC_READ_TABLE puts this delimiter between the fields of each WA line, and the split
		// below must use the same one.
		function.getImportParameterList().setValue("|", "DELIMITER");
		JCO.Table fields = function.getTableParameterList().getTable("FIELDS");
		StringTokenizer names = new StringTokenizer(fieldsCSV, ",");
		while (names.hasMoreTokens())
		{
			// There is one FIELDS row per comma-separated name, in the given order, and each name
			// is trimmed.
			fields.appendRow();
			fields.setValue(names.nextToken().trim(), "FIELDNAME");
		}
		JCO.Table options = function.getTableParameterList().getTable("OPTIONS");
		for (int i = 0; i < whereList.size(); i++)
		{
			options.appendRow();
			// Each element of whereList must be a String and becomes one OPTIONS line.
			options.setValue((String)whereList.get(i), "TEXT");
		}
		if (!execute(function))
		{
			return rows;
		}
		JCO.Table data = function.getTableParameterList().getTable("DATA");
		for (int i = 0; i < data.getNumRows(); i++)
		{
			data.setRow(i);
			// Trailing empty pieces are kept, so "A||B|" gives four values, the last one empty.
			String[] values = EgUtils.getTokens(data.getString("WA"), "|");
			ArrayList row = new ArrayList();
			for (int j = 0; j < values.length; j++)
			{
				row.add(values[j].trim());
			}
			rows.add(row);
		}
		return rows;
	}

	/** The SAP system's date and time, [yyyyMMdd, HHmmss], or null when they cannot be read. */
	public ArrayList getSystemTimestamp()
	{
		JCO.Function function = getFunction("BDL_GET_CENTRAL_TIMESTAMP");
		if (function == null || !execute(function))
		{
			return null;
		}
		String timestamp = function.getExportParameterList().getString("TIMESTAMP");
		ArrayList dateAndTime = new ArrayList();
		// The first 8 characters are the date and the next 6 the time. A stamp shorter than 14
		// characters throws StringIndexOutOfBoundsException, which is not caught here.
		dateAndTime.add(timestamp.substring(0, 8));
		dateAndTime.add(timestamp.substring(8, 14));
		return dateAndTime;
	}

	/** The format of "yyyyMMdd HHmmss". */
	public SimpleDateFormat getTimeStampSDF()
	{
		return new SimpleDateFormat("yyyyMMdd HHmmss");
	}

	/** The time text of a diagnosis line for a "yyyyMMdd_HHmmss" stamp; the stamp itself when it is not one. */
	public String convertTimeStampForEG(String timestamp)
	{
		try
		{
			// The input must have '_' between date and time. A stamp with a space instead fails to
			// parse and is returned unchanged.
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new SimpleDateFormat("yyyyMMdd_HHmmss").parse(timestamp));
		}
		catch (ParseException e)
		{
			return timestamp;
		}
	}
}
