/*
 * Runs a background agent thread that registers with a control servlet, then polls a polling
 * servlet for per-counter requests. It runs each request by loading a class named in a local INI
 * task list, invoking a method on it through reflection, and posting the result back. The
 * constructor starts the thread, and run first calls startThread to fetch the idle period and
 * polling frequency. The poll loop ends once accumulated idle time reaches idlePeriod, after which
 * a "delAll" request is sent. Every exchange opens through getConnection, and each reply is read
 * by a ConnectionThread that checkForTimeout waits on with a deadline; failures clear
 * parent.controlMode under parent.controlSync.
 */
import com.eg.EgUtils;
import com.eg.IniFile;
import com.egurkha.util.EgUtilities;

import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class RemoteControlThread extends Thread {
    
    /**
     * Shared by all instances; only responseCodeTimeout is read here, as the deadline
     * checkForTimeout compares with elapsed milliseconds.
     */
    public static EgConfigInfo configInfo = new EgConfigInfo("agent");
    
    EgMainAgent parent;
    /**
     * Cleared when a connection or the handshake fails; run returns straight after startThread if
     * it is false.
     */
    boolean runThread = true;
    /**
     * idlePeriod and controlFrequency arrive in seconds from the control servlet and are scaled to
     * milliseconds; timeLapse adds up idle sleep time and is reset to 0 after each posted result.
     */
    long idlePeriod, timeLapse, controlFrequency; //milliseconds
    public EgUtilities egutil = EgUtilities.createInstance();
    
    String urlString;
    /**
     * Loop condition of run; set false once timeLapse has reached idlePeriod.
     */
    boolean done=true;
    String OS;
    Process p=null;
    
    RemoteControlThread(EgMainAgent parent, String urlString) {
        this.parent=parent;
        this.urlString=urlString;
        OS = System.getProperty("os.name").toLowerCase();
        timeLapse = 0;
        // start() comes last so the new thread sees parent and urlString already assigned.
        start();
    }
    
    /**
     * Opens a POST connection, through an HTTP proxy when parent.isProxySet is true. On any
     * failure it clears runThread and parent.controlMode and returns null, so every caller must
     * check for null.
     */
    private HttpURLConnection getConnection(URL url) {
        HttpURLConnection connection=null;
        
        try {
            if (parent.isProxySet) {
                // A missing or unparseable proxyPort leaves the port at 0.
                int port = 0;
                try {
                    if (parent.proxyPort != null) {
                        port = Integer.parseInt(parent.proxyPort.trim());   
                    }
                } catch (Exception ex) {                    
                }
                InetSocketAddress proxyAddress = new InetSocketAddress(parent.proxyHost, port);
  	        connection = (HttpURLConnection) url.openConnection(
     	                                                 new Proxy(Proxy.Type.HTTP, proxyAddress));
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", 
                                          "application/octet-stream");
            connection.setRequestProperty("Content-length", "0");   
            // The request body is written after this through getOutputStream by each caller.
            connection.connect();
        }catch(Exception e){
            runThread=false;  
            connection=null;
            synchronized (parent.controlSync) {
                parent.controlMode=false;
            }
            System.out.println("Unable to connect to the host ... ");
        }
        return connection;
    }
    
    /**
     * Handshake: posts "Ip=<ipStr>" to ControlServlet and expects two key=value lines, first the
     * idle period and then the poll frequency, both in seconds. For example, "idle=600" and
     * "freq=30" give idlePeriod 600000 and controlFrequency 30000. A timeout, non-200 status,
     * empty reply or exception clears runThread and parent.controlMode.
     */
    public void startThread() {
        HttpURLConnection connection=null;
        String s = null;
        ArrayList fromThread=null;
        int statusCode=0;
        
        try {
            connection=getConnection(new URL(urlString+"com.eg.ControlServlet"));
            if(runThread && connection!=null) {
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                                      connection.getOutputStream(), "UTF-8"));
                pw.println("Ip="+parent.ipStr);
                pw.close();
                ConnectionThread ct = new ConnectionThread(connection,false);
                // ct.data and ct.code are read only when the reader finished before the deadline.
                boolean res = checkForTimeout(ct);
                if(res){
                    fromThread=ct.data;
                    statusCode = ct.code;
                } 
                ct = null;
                connection.disconnect();
                connection=null;
                
                if(res && statusCode==HttpURLConnection.HTTP_OK) {
                    if(fromThread!=null && fromThread.size()!=0) {
                        s=(String)fromThread.get(0);
                        runThread=true;
                        // Takes the text after the first '='; with no '=' indexOf gives -1, so the
                        // whole line is parsed.
                        idlePeriod=Long.parseLong(s.substring(s.indexOf("=")+1));
                        s=(String)fromThread.get(1);
                        controlFrequency=Long.parseLong(s.substring(s.indexOf("=")+1));
                        idlePeriod*=1000;
                        controlFrequency*=1000;
                        done=true;
                    } else {
                        runThread=false;
                        synchronized (parent.controlSync) {
                            parent.controlMode=false;
                        }
                    }

                } else {
                    runThread=false;
                    synchronized (parent.controlSync) {
                        parent.controlMode=false;
                    }
                }
            } else {
                // getConnection returned null, and it has already cleared runThread.
                synchronized (parent.controlSync) {
                    parent.controlMode=false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null)
                connection.disconnect();
            runThread=false;    
            synchronized (parent.controlSync) {
                parent.controlMode=false;
            }
        }
    }
    
    public void run(){
        String s;
        ArrayList fromThread=null;
        int statusCode=0;
        HttpURLConnection connection = null;
        
        startThread();
        
        if(!runThread){
            synchronized (parent.controlSync) {
                parent.controlMode=false;
            }
            return;
        }
        // Each pass posts ipStr and the getCmd line to PollingServlet. A pass with no work sleeps
        // controlFrequency and adds it to timeLapse until timeLapse reaches idlePeriod. With
        // 600000 and 30000, twenty idle passes sleep, and the twenty-first sets done false.
        while(done) {
            // get data connection
            try {
                URL url=new URL(urlString+"com.eg.PollingServlet");
                connection=getConnection(url);
                if(connection==null) {
                    synchronized (parent.controlSync) {
                        parent.controlMode=false;
                    }
                    return;
                }
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                                                  connection.getOutputStream(), "UTF-8"));
                pw.println(parent.ipStr);
                pw.println("getCmd#AgentVersion5dot2AndAbove"); 
                pw.close();
                ConnectionThread ct = new ConnectionThread(connection,true);
                boolean res = checkForTimeout(ct);
                fromThread = null;
                statusCode = 0;
                if(res) {
                    fromThread = ct.data;
                    statusCode = ct.code;
                }
                ct=null;
                connection.disconnect();
                connection=null;
                
                // A timed-out read or non-200 status counts as an idle pass.
                if(!res || statusCode != HttpURLConnection.HTTP_OK) {
                    if (timeLapse<idlePeriod) {   
                        timeLapse+=controlFrequency;
                        sleep(controlFrequency);
                    } else { 
                        done=false;
                    } // if                       
                    continue;
                }
                String cmdWithParam = "";
                String task = null;
                String mySuiteKey = null;
                // One element is a lone command string. Three elements are a suite key, a
                // Hashtable of counter name to parameter string, and a task name. Any value of
                // that table stands in as cmdWithParam only for the null and "noCmd" check below.
                if (fromThread != null && fromThread.size() == 1) {
                    cmdWithParam = (String) fromThread.get(0);
                } else if (fromThread != null && fromThread.size() == 3) {
                	mySuiteKey = (String) fromThread.get(0);
                    Hashtable htRemoteConfigs = (Hashtable) fromThread.get(1);
                    task = (String)fromThread.get(2);
                    cmdWithParam = (String) htRemoteConfigs.elements().nextElement();
                 }

                // Only replies of more than one element whose second element is a Hashtable go on;
                // a single-element reply, or "noCmd", counts as an idle pass.
                if (fromThread == null || fromThread.size() <= 1 || cmdWithParam ==
                    null || cmdWithParam.equals("noCmd") || !(fromThread.get(1) instanceof Hashtable)) {
                    if (timeLapse < idlePeriod) {
                        timeLapse += controlFrequency;
                        sleep(controlFrequency);
                    } else {
                        done = false;
                    }
                continue;
                }
                Hashtable htCounterMap = (Hashtable) fromThread.get(1);
                // Each failing entry leaves this true, while each successful entry continues past
                // the reset, so after the loop it reflects the last entry handled; an empty table
                // leaves it true.
                boolean errorType=true;
                Iterator itCounter = htCounterMap.keySet().iterator();
                while (itCounter.hasNext()) {
                    String counterName = (String)itCounter.next();
                    cmdWithParam = (String) htCounterMap.get(counterName);
                    if (cmdWithParam == null || cmdWithParam.trim().length() == 0) {
                        cmdWithParam = null;
                    }
                    String isJavaclass = "Y";
                    if (cmdWithParam != null) {
                        cmdWithParam = cmdWithParam.trim();
                        // Text after the last '@' selects the reply form, so "a,b@N" gives "N";
                        // cmdWithParam itself keeps the suffix. An '@' at position 0 is ignored.
                        if(cmdWithParam.length() > 0 && cmdWithParam.indexOf("@") > 0){
                             isJavaclass = 
                                             cmdWithParam.substring(cmdWithParam.lastIndexOf("@") + 
                                                                    1);
                        }
                    } 
                    try {
                        Hashtable htParams = null;
                        String strParams = null;
                        Class cls ;
                        Object obj = null;
                        try{
                        	String fileSep = System.getProperty("file.separator");
                        	// The task list is read from agent/config/eg_tests.ini under the
                        	// install dir, section TASK_LIST, keyed by the counter-name prefix
                        	// before ':'. Its value is a flag string that getParamMap turns into
                        	// the keys class, method, paramCount and paramType.
                        	IniFile ifile = new IniFile(EgInstallInfo.getInstallDir() + fileSep + "agent" + fileSep + "config" + fileSep + "eg_tests.ini");
                        	// A counter name without ':' makes substring throw, which the catch
                        	// below records as an error.
                        	String cname = counterName.substring(0, counterName.indexOf(":"));
                        	strParams = ifile.getValue("TASK_LIST", cname);
                        	
                        	Class[] params = new Class[0];
                    		Object[] values = new Object[0] ;
                        	
                        	htParams = getParamMap(strParams);
                        	if(htParams != null && htParams.containsKey("paramCount")){
                        		int noParams = Integer.parseInt((String) htParams.get("paramCount"));
                        		if(htParams.containsKey("paramType")){
                        			String sParamType = (String) htParams.get("paramType");
                        			if(noParams > 0){
	                        			if(sParamType != null && ! sParamType.equalsIgnoreCase("null")){
			                        		StringTokenizer str = new StringTokenizer(sParamType,",");
			                        		int j = -1;
			                        		StringTokenizer str1 = new StringTokenizer(cmdWithParam,",");
			                        		// Arguments are built only when the comma-separated
			                        		// values in cmdWithParam number exactly paramCount;
			                        		// otherwise the method is looked up with no
			                        		// parameters. With paramType
			                        		// "java.lang.String,java.lang.Integer" and values
			                        		// "host,8080", values become "host" and Integer 8080.
			                        		// A type outside the four handled leaves its value
			                        		// null.
			                        		if(noParams == str1.countTokens()){
			                        			params = new Class[noParams];
			                            		values = new Object[noParams];
			                        			while(str.hasMoreTokens() && str1.hasMoreTokens()){
			                        				String s1 = str.nextToken();
			                        				String s2 = str1.nextToken();
			                        				j++;
			                        				params[j] = Class.forName(s1);
			                        				if(s1.equalsIgnoreCase("java.lang.String")){
			                        					values[j] = s2;
			                        				}else if(s1.equalsIgnoreCase("java.lang.Integer")){
			                        					values[j] = new Integer(s2);
			                        				}else if(s1.equalsIgnoreCase("java.lang.Long")){
			                        					values[j] = new Long(s2);
			                        				}else if(s1.equalsIgnoreCase("java.lang.Double")){
			                        					values[j] = new Double(s2);
			                        				}
			                        			}
			                        		}
	                        			}
                        			}
                        		}
                        	}
                        		
                        	cls = Class.forName((String) htParams.get("class"));
                        	if(cls != null){
                        		// Only a class whose direct superclass is named EgServerValidator
                        		// is built with String[] and Boolean.TRUE, from the first value
                        		// split on "|#|", and has its method called with no arguments.
                        		// Without values obj stays null. Every other class uses its no-arg
                        		// constructor and the typed method.
                        		String superClassName = cls.getSuperclass().getName();
                        		if(superClassName != null && superClassName.equals("EgServerValidator")){
                        			isJavaclass = "Y";
                        			if(values != null && values.length > 0){
                        				Constructor con = cls.getConstructor(String[].class, Boolean.class);
                        				String tString = (String) values[0];
                        				String mepArray[] = EgUtils.getTokens(tString,"|#|");
                        				Object objInst = con.newInstance(mepArray,new Boolean(true));
                            			Method method = cls.getMethod((String) htParams.get("method"), null);
                            			obj = method.invoke(objInst,null);
                        			}
                        		}else {
	                        		Object objInst = cls.newInstance();
	                    			Method method = cls.getMethod((String) htParams.get("method"), params);
	                    			obj = method.invoke(objInst, values);
                        		}
                        	}
                        	// Reached only when the reflection steps finished; a null obj is still
                        	// treated as a failure below.
                        	errorType=false;
                        } catch (Exception e) {
                        	System.out.println("Exception RemoteControlThread.java (1)");
                      	  	e.printStackTrace();
                      	  	errorType=true;
                        }
                        
                        if(errorType || obj == null){
                        	errorType=true;
                        }else{
                        
                            try{
                                String groupType = counterName.substring(0,
                                                     counterName.indexOf(":"));
                                // A WebServiceConfiguration counter returning a Hashtable posts to
                                // the object=true URL, where the table is also serialized. Every
                                // other result reuses the poll URL.
                                if(groupType.equals("WebServiceConfiguration") && obj instanceof Hashtable){
                                	connection=getConnection(new URL(urlString+"com.eg.PollingServlet?object=true"));
                                }else {
                                	connection=getConnection(url);
                                }
                                // getConnection has already cleared runThread and controlMode
                                // before returning null.
                                if(connection==null)
                                    return;
                                
                                pw = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(),"UTF-8"));
                                pw.println(mySuiteKey);
                                
                                // The body is the suite key, "result", "<counterName>#<task>",
                                // then one line per list element or table value. Any suffix other
                                // than Y sends only "executedCmd" after the suite key.
                                if (isJavaclass.equalsIgnoreCase("Y")) {
                                    pw.println("result");
                                    pw.println(counterName + "#" + task);
                                    if (obj instanceof ArrayList) {
                                        ArrayList al = (ArrayList) obj;
                                        if (al != null && al.size() > 0) {
                                            for (int i = 0; i < al.size(); i++) {
                                                pw.println(al.get(i));
                                            }
                                        }
                                    } else if (obj instanceof Hashtable) {
                                    	if(groupType.equals("WebServiceConfiguration")){
                                            try{
                                            	// Flushing first puts the text lines ahead of the
                                            	// serialized object on the same stream.
                                            	pw.flush();
                                            	ObjectOutputStream oos = new ObjectOutputStream(connection.getOutputStream());
                                            	oos.writeObject(obj);
                                            	oos.flush();
                                            	oos.close();
                                    		}catch(Exception e){e.printStackTrace();}                                       		
                                    	}else {
	                                        Hashtable ht = (Hashtable) obj;
	                                        Enumeration elements = ht.elements();
	                                        while (elements.hasMoreElements()) {
	                                            pw.println(elements.nextElement());
	                                        }
                                    	}
                                    }
                                } else {
                                    pw.println("executedCmd");
                                }
                                // Any posted result restarts the idle clock, so idlePeriod counts
                                // from the last executed request.
                                timeLapse = 0;
                                pw.close();
                                connection.connect();
                                ConnectionThread ctCounter = new ConnectionThread(connection,false);
                                // Only the wait matters here; the reply data is not read.
                                checkForTimeout(ctCounter);
                            }catch(Exception io){
                                io.printStackTrace();
                            } finally{
                                if(connection != null)
                                    connection.disconnect();
                                connection = null;
                            }
                            // Skips the reset to true below, so a successful entry leaves
                            // errorType false.
                            continue;
                         }
                      errorType=true;
                  } catch(Exception e){
                        e.printStackTrace();
                  }
               }
                // At most one sleep per pass, however many entries failed.
                if(errorType){
                    if (timeLapse<idlePeriod) {   
                        timeLapse+=controlFrequency;
                        sleep(controlFrequency);
                    } else { 
                        done=false;
                    } // if
                }
            } catch (Exception e) {
                // An exception anywhere in a pass, such as a stream failure, is also counted as an
                // idle pass.
                e.printStackTrace();
                if (timeLapse<idlePeriod) {   
                    timeLapse+=controlFrequency;
                    try {
                        sleep(controlFrequency);
                    } catch (Exception ex2) {}
                } else { 
                    done=false;
                } // if
            }finally{
                if (connection != null)
                    connection.disconnect();
            }
        }
        // Control mode is cleared before the final request, so the parent sees the session as over
        // even if delAll fails.
        synchronized (parent.controlSync) {
            parent.controlMode=false;
            connection=null;
        }
        try {
            // Final request: ipStr and "delAll" to PollingServlet; the reply's status is checked
            // and its first line read.
            connection=getConnection(new URL(urlString+"com.eg.PollingServlet"));
            if(connection==null)
                return;
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(),"UTF-8"));
            pw.println(parent.ipStr);
            pw.println("delAll");
            pw.close();
            connection.connect();
            ConnectionThread ct = new ConnectionThread(connection,false);
            boolean res = checkForTimeout(ct);
            ArrayList fromThrd = null;
            int code= 0;
            if(res) {
                fromThrd = ct.data;
                code = ct.code;
            }
            ct = null;
            connection.disconnect();
            connection=null;
            if(!res || code != HttpURLConnection.HTTP_OK) {
                return;
            }
            if(fromThrd == null || fromThrd.size() == 0)
                return;
            s = (String) fromThrd.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            if(connection != null)
                connection.disconnect();
        }
    }
    /**
     * Sleeps until delta milliseconds have passed by the wall clock, re-sleeping the remainder
     * after an interrupt. If interrupted at 40 of 100 ms, it sleeps about 60 more.
     */
    private void suspendForPeriod(long delta) {
        long endSleep = System.currentTimeMillis()+delta;
        while (delta > 0) {
            try {
                sleep(delta);
            } catch (InterruptedException e) {}
            delta = endSleep - System.currentTimeMillis(); // Verify delay
        } // while
        
    } // suspendForPeriod (long)
    
    
    /**
     * Checks ct.done after each 100 ms step until responseCodeTimeout is reached, then interrupts
     * and stops the reader and returns false. With a timeout of 250, it waits 100, 100, then the
     * remaining 50. Even a timeout of 0 waits one 100 ms step.
     */
    private boolean checkForTimeout(ConnectionThread ct) {
        
        long elapsed = 0;
        long delta = 100;
        long timeSleep = configInfo.responseCodeTimeout;
        do {
            
            suspendForPeriod(delta);
            
            // Check if Response Code is Completed
            if (ct.done) {
                return true;
            }
            
            elapsed += delta;
            
            if (elapsed >= timeSleep) {
                ct.interrupt();
                Thread.yield();
                ct.stop();
                return false;
            }
            
            // Calculate remainder delay to goal as delta
            if (timeSleep - elapsed < delta) {
                delta = timeSleep - elapsed;
            }
            
        } while (delta > 0);
        
        ct.interrupt();
        Thread.yield();
        ct.stop();
        return false; // Thread is Still Running after timeSleep
        
    } // checkForTimeout()
    
    /**
     * Builds a Basic authorization value from Base64 of "user:password" in the platform charset,
     * so "a" and "b" give "Basic YTpi".
     */
    public String encode(String user, String password) {
        String token = user + ":" + password;
        
        String encoding = Base64.getEncoder().encodeToString(token.getBytes());
        
        return "Basic " + encoding;
    }	
    
    /**
     * A flag is any non-empty token starting with '-'.
     */
    private final boolean isParameter(String token) {
      if(token != null && token.length() > 0 && token.startsWith("-")) {
          return true;
      }
      return false;
    }

    private final boolean isValue(String value) {
      if(value != null && value.length() > 0 && !value.startsWith("-")) {
          return true;
      }
      return false;
    }    
    
    /**
     * Splits on whitespace and stores each "-name value" pair without the dash. A flag followed by
     * another flag consumes it and both are lost, so "-class A -x -method m" yields only class=A.
     */
    private Hashtable getParamMap(String params){
    	Hashtable hParams = new Hashtable();
    	
    	// Input without '-' gives an empty table, never null.
    	if(params == null || params.length()<=0 || params.indexOf("-") <= -1){
    		return hParams;
    	}
    	
    	StringTokenizer str = new StringTokenizer(params);
    	
    	while(str.hasMoreTokens()){
    		String token = str.nextToken();
    		if(isParameter(token)){
    			token = token.substring(1);
    			String value = str.hasMoreTokens() ? str.nextToken() : null;
    			if(isValue(value)){
    				hParams.put(token, value);
    			}
    		}
    	}
    	return hParams;
    }    
   
}
