/*
 * Reports four SAP RFC call counters as per-interval deltas. It reads "Communications" lines from
 * getData, keeps those whose first '|' field contains "ARFC", and maps each description to its
 * number. Each run subtracts the reading held in prev1–prev4, and missing data resets that state
 * and reports four -5 values.
 */
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class RfcCallsTest extends EgSapGenericTest {

	/**
	 * -1 marks "no earlier reading".
	 */
	double prev1 = -1;
	double prev2 = -1;
	double prev3 = -1;
	double prev4 = -1;
	
	/**
	 * Shared placeholder row of four -5 values, sent when no data came back.
	 */
	static ArrayList dummyMeasList = new ArrayList();
	
	static {
		dummyMeasList.add(new Double(-5));
		dummyMeasList.add(new Double(-5));
		dummyMeasList.add(new Double(-5));
		dummyMeasList.add(new Double(-5));
	}
	
	public RfcCallsTest(String args[]) {
		super(args);
		// Measures in order: CPICERR errors, SYSFAIL errors, SYSLOAD errors, total calls.
		setMeasureCount(4);
		isDynamicInfoTest = true;
	}
	
	public void computeMeasures(Hashtable addParms) {
		setData();
		Hashtable htGMP = getOutput("ARFC", "Communications");
			
		if (htGMP == null || htGMP.size() == 0) {
			prev1 = -1;
			prev2 = -1;
			prev3 = -1;
			prev4 = -1;
			printOut("Adding dummy measures : " + dummyMeasList);
			addNewMeasure(dummyMeasList);
		} else {
			ArrayList alMeas = new ArrayList();
			
			double m1 = getValue("Calls w/Communication Errors - CPICERR", htGMP);
			double m2 = getValue("Calls w/Execution Errors - SYSFAIL", htGMP);
			double m3 = getValue("Calls w/o RFC Server Resources - SYSLOAD", htGMP);
			double m4 = getValue("Total Calls", htGMP);

			// The first reading gives 0. After that, prev1 10 and m1 15 give 5, and a drop to 8
			// gives -5. A missing attribute stores -5, so the next reading counts as a first one
			// and gives 0.
			if (prev1 >= 0) {
				double m = m1 - prev1;
				if (m < 0)
					alMeas.add(new Double(-5));
				else alMeas.add(new Double(m));
				prev1 = m1;
			} else {
				alMeas.add(new Double(0));
				prev1 = m1;
			}

			if (prev2 >= 0) {
				double m = m2 - prev2;
				if (m < 0)
					alMeas.add(new Double(-5));
				else alMeas.add(new Double(m));
				prev2 = m2;
			} else {
				alMeas.add(new Double(0));
				prev2 = m2;
			}

			if (prev3 >= 0) {
				double m = m3 - prev3;
				if (m < 0)
					alMeas.add(new Double(-5));
				else alMeas.add(new Double(m));
				prev3 = m3;
			} else {
				alMeas.add(new Double(0));
				prev3 = m3;
			}

			if (prev4 >= 0) {
				double m = m4 - prev4;
				if (m < 0)
					alMeas.add(new Double(-5));
				else alMeas.add(new Double(m));
				prev4 = m4;
			} else {
				alMeas.add(new Double(0));
				prev4 = m4;
			}

			
			printOut("Adding measures : " + alMeas);
			addNewMeasure(alMeas);
		}
	}

	private double getValue(String attrib, Hashtable htGMP) {
		Double d = (Double) htGMP.get(attrib);
		if (d == null) {
			return -5;
		}
		return d.doubleValue();
	}

	private Hashtable getOutput(String ftype, String dataType) {
		ArrayList alGMP = getData(dataType);
		Hashtable htGMP = new Hashtable();
		
		if (alGMP != null) {
			for (int i = 0; i < alGMP.size(); i++) {
				String out = (String) alGMP.get(i);
				if (out == null) {
					continue;
				}
				StringTokenizer str = new StringTokenizer(out, "|");
				// Only lines with exactly three '|' fields count, and only the first value for a
				// description is kept; an unparseable value becomes -5.
				if (str.countTokens() != 3) {
					continue;
				}

				String name = str.nextToken();
				
				if (name == null || name.indexOf(ftype) < 0) {
					continue;
				}
				
				String desc = str.nextToken();
				String value = str.nextToken();

				if (desc == null) {
					continue;
				}
				
				if (!htGMP.containsKey(desc)) {
					Double d = null;
					try {
						d = new Double(Double.parseDouble(value));
					} catch (NumberFormatException e) {
						d = new Double(-5);
					}
					htGMP.put(desc, d);
				}
			}
			return htGMP;
		} else {
			System.out.println("ArrayList is null");
		}
		// Null only when getData returned null, which computeMeasures treats like empty data.
		return null;
	}


    public static void main (String[] args) {
		for (int i = 0; i < args.length; i++) {
		    // The value after -password is decrypted in place before the args reach the
		    // constructor.
		    if (args[i].equalsIgnoreCase("-password")) {
				args[i+1] = EgCrypt.decrypt(args[i+1]);
				break;
			}
		}
		RfcCallsTest gmp = new RfcCallsTest(args);
		Hashtable addParms = new Hashtable();
		gmp.computeMeasures(addParms);
    }

}
