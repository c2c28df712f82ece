/*
 * Stand-in for the SAP Java Connector (classic API) and the SAP system behind it: only the members
 * that the agent calls. The function modules run against the files of a data folder (system property
 * sap.data, stubs/sap by default), read with H2's CSVREAD:
 *   RFC_READ_TABLE             the FIELDS of the rows of <QUERY_TABLE>.csv (header = field names)
 *                              that the OPTIONS where clause selects, joined with DELIMITER in DATA
 *   BDL_GET_CENTRAL_TIMESTAMP  this machine's clock as TIMESTAMP, yyyyMMddHHmmss
 *   Z_GET_MONITORING_DATA      the rows of monitoring.csv (header DATATYPE,OBJECT,ATTRIBUTE,VALUE) in DATA
 * Logon checks client, user and password against users.csv (MANDT, BNAME, PASSWORD).
 */
package com.sap.mw.jco;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class JCO
{
	/**
	 * language, host and sysnr are ignored here; SAP's connector uses them to reach the system.
	 */
	public static Client createClient(String client, String user, String password, String language, String host, String sysnr)
	{
		return new Client(client, user, password);
	}

	public static class Exception extends RuntimeException
	{
		Exception(String key, String message)
		{
			super(key + ": " + message);
		}
	}

	public static class Client
	{
		private String client, user, password;
		private boolean connected = false;

		Client(String client, String user, String password)
		{
			this.client = client;
			this.user = user;
			this.password = password;
		}

		public void connect()
		{
			if (query(file("users.csv"), "SELECT BNAME FROM CSVREAD(@FILE) WHERE MANDT = ? AND BNAME = ? AND PASSWORD = ?",
					client, user, password).isEmpty())
			{
				throw new Exception("RFC_ERROR_LOGON_FAILURE", "Name or password is incorrect (repeat logon)");
			}
			connected = true;
		}

		public void disconnect()
		{
			connected = false;
		}

		public void execute(Function function)
		{
			if (!connected)
			{
				throw new Exception("RFC_ERROR_COMMUNICATION", "the client is not connected");
			}
			ParameterList tables = function.getTableParameterList();
			if (function.getName().equals("RFC_READ_TABLE"))
			{
				String table = file(function.getImportParameterList().getString("QUERY_TABLE") + ".csv");
				if (!new File(table).exists())
				{
					throw new Exception("TABLE_NOT_AVAILABLE", table);
				}
				String fields = join(tables.getTable("FIELDS"), "FIELDNAME", ", ");
				String where = join(tables.getTable("OPTIONS"), "TEXT", " ");
				Table data = tables.getTable("DATA");
				String delimiter = function.getImportParameterList().getString("DELIMITER");
				ArrayList rows = query(table, "SELECT " + (fields.isEmpty() ? "*" : fields) + " FROM CSVREAD(@FILE)"
						+ (where.trim().isEmpty() ? "" : " WHERE " + where));
				for (int i = 0; i < rows.size(); i++)
				{
					data.appendRow();
					data.setValue(String.join(delimiter, (String[])rows.get(i)), "WA");
				}
			}
			else if (function.getName().equals("BDL_GET_CENTRAL_TIMESTAMP"))
			{
				function.getExportParameterList().setValue(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "TIMESTAMP");
			}
			else if (function.getName().equals("Z_GET_MONITORING_DATA"))
			{
				String[] names = {"DATATYPE", "OBJECT", "ATTRIBUTE", "VALUE"};
				ArrayList rows = query(file("monitoring.csv"), "SELECT * FROM CSVREAD(@FILE)");
				Table data = tables.getTable("DATA");
				for (int i = 0; i < rows.size(); i++)
				{
					data.appendRow();
					for (int j = 0; j < names.length; j++)
					{
						data.setValue(((String[])rows.get(i))[j], names[j]);
					}
				}
			}
			else
			{
				throw new Exception("FU_NOT_FOUND", "function module " + function.getName() + " not found");
			}
		}
	}

	public static class Repository
	{
		/**
		 * The name and client are ignored; SAP's repository fetches function metadata from the
		 * system.
		 */
		public Repository(String name, Client client)
		{
		}

		public IFunctionTemplate getFunctionTemplate(String name)
		{
			return () -> new Function(name);
		}
	}

	public static class Function
	{
		private String name;
		private ParameterList imports = new ParameterList(), exports = new ParameterList(), tables = new ParameterList();

		Function(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public ParameterList getImportParameterList()
		{
			return imports;
		}

		public ParameterList getExportParameterList()
		{
			return exports;
		}

		public ParameterList getTableParameterList()
		{
			return tables;
		}
	}

	/** Named values and tables; a table is made when first asked for. */
	public static class ParameterList
	{
		Hashtable values = new Hashtable();

		public void setValue(String value, String name)
		{
			values.put(name, value);
		}

		public String getString(String name)
		{
			Object value = values.get(name);
			// A name never set gives "" in this stub, unlike SAP's connector, which throws a
			// JCO.Exception.
			return value == null ? "" : (String)value;
		}

		public Table getTable(String name)
		{
			// Any name makes a new table here; SAP's connector throws for a table the function
			// does not have.
			if (!values.containsKey(name))
			{
				values.put(name, new Table());
			}
			return (Table)values.get(name);
		}
	}

	/** Rows of named values; setValue and getString work on the current row. */
	public static class Table extends ParameterList
	{
		private ArrayList rows = new ArrayList();

		public void appendRow()
		{
			values = new Hashtable();
			rows.add(values);
		}

		public int getNumRows()
		{
			return rows.size();
		}

		public void setRow(int row)
		{
			values = (Hashtable)rows.get(row);
		}
	}

	private static String file(String name)
	{
		return new File(System.getProperty("sap.data", "stubs/sap"), name).getPath();
	}

	private static String join(Table table, String field, String separator)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < table.getNumRows(); i++)
		{
			table.setRow(i);
			text.append(i == 0 ? "" : separator).append(table.getString(field));
		}
		return text.toString();
	}

	/** The rows that the query over the CSV file @FILE gives, each value as text ("" for none). */
	private static ArrayList query(String file, String sql, String... parameters)
	{
		try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:"))
		{
			PreparedStatement statement = connection.prepareStatement("SET @FILE = ?");
			statement.setString(1, file);
			statement.execute();
			statement = connection.prepareStatement(sql);
			for (int i = 0; i < parameters.length; i++)
			{
				statement.setString(i + 1, parameters[i]);
			}
			ResultSet result = statement.executeQuery();
			ArrayList rows = new ArrayList();
			while (result.next())
			{
				String[] row = new String[result.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
				{
					row[i] = result.getString(i + 1) == null ? "" : result.getString(i + 1);
				}
				rows.add(row);
			}
			return rows;
		}
		catch (SQLException e)
		{
			throw new Exception("OPTION_NOT_VALID", e.getMessage());
		}
	}
}
