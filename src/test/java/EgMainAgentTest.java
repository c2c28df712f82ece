/*
 * Checks one agent cycle against a local manager: the test runs, its diagnosis is posted and
 * cleared, and the remote control thread registers. A second case checks that the remote control
 * thread runs only commands whose task is listed in eg_tests.ini, passing each parameter with its
 * listed type. It also checks that the thread clears controlMode when it ends.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EgMainAgentTest
{
	/** A task for the manager's commands. */
	public static class Task
	{
		/**
		 * Static, so the test can read the arguments after the remote control thread has called
		 * the task.
		 */
		static Object[] received;

		public ArrayList echo(String text, Integer number)
		{
			received = new Object[] {text, number};
			// Returning the number plus one shows in the result that 41 arrived as an Integer: the
			// printout ends in 42.
			return new ArrayList(Arrays.asList(text, number + 1));
		}

		public Hashtable config()
		{
			return new Hashtable(Map.of("port", "8080"));
		}
	}

	@Test
	void aCycleRunsTheTestItsDiagnosisAndFreeTestAndStartsTheRemoteControl() throws Exception
	{
		TestSupport.sapData("TPALOG.csv", "TRTIME,TRKORR,TARSYSTEM,TRCLI,TRSTEP,ALLCLI,PROJECT,TRUSER,RETCODE,HOST,ADMIN\n"
				+ TestSupport.stamp(-60) + ",K8,QAS,100,H,,P1,DEV,8,h,ADM\n");
		AsAbapCtsTest test = new AsAbapCtsTest(AsAbapCtsTestTest.ARGS);
		HttpServer manager = TestSupport.manager("");
		ByteArrayOutputStream printed = TestSupport.capture();
		try
		{
			// controlMode starts false, so this cycle also starts a RemoteControlThread.
			new EgMainAgent().runCycle(test);
			// The remote control thread runs on its own, so the test waits for this printout
			// before stopping the manager.
			assertTrue(TestSupport.await(printed, "delAll from agent1"));
		}
		finally
		{
			TestSupport.release();
			manager.stop(0);
		}
		assertTrue(printed.toString().contains("Registered: Ip=agent1"));
		assertTrue(printed.toString().contains("|+|agent1|partialSucess| / "), printed.toString());
		assertTrue(printed.toString().contains("#K8#"));
		// The single row has return code 8, so no critical-errors diagnosis is uploaded.
		assertFalse(printed.toString().contains("|+|agent1|criticalErrors|"));
		// freeTest, called at the end of runCycle, is expected to have emptied this list.
		assertTrue(test.partialSucessDDArrayList.isEmpty());
	}

	@Test
	void theRemoteControlRunsTheListedTaskOfACommandWithTypedParameters() throws Exception
	{
		Path install = Files.createTempDirectory("install");
		Path config = Files.createDirectories(install.resolve("agent/config"));
		// Copying the agent's settings keeps the manager URL and the agent name while installDir
		// points at the temporary folder.
		Files.copy(Paths.get("agent/config/eg_agent.ini"), config.resolve("eg_agent.ini"));
		Files.writeString(config.resolve("eg_tests.ini"), "[TASK_LIST]\n"
				+ "Echo=-class EgMainAgentTest$Task -method echo -paramCount 2 -paramType java.lang.String,java.lang.Integer\n"
				+ "WebServiceConfiguration=-class EgMainAgentTest$Task -method config\n");
		// EgInstallInfo reads this property, so every settings file is read from the temporary
		// folder until the property is cleared.
		System.setProperty("installDir", install.toString());
		// Unlisted has no TASK_LIST entry, so it must produce no result; "hello,41" gives Echo its
		// two parameters.
		HttpServer manager = TestSupport.manager("s1|Unlisted:1|x|t0\ns1|Echo:1|hello,41|t1\ns1|WebServiceConfiguration:1|x|t2\n");
		ByteArrayOutputStream printed = TestSupport.capture();
		try
		{
			EgMainAgent agent = new EgMainAgent();
			// Set as runCycle would set it before starting the thread; once joined, false shows
			// the thread cleared it on exit.
			agent.controlMode = true;
			new RemoteControlThread(agent, agent.managerURL).join(30000);
			assertFalse(agent.controlMode);
		}
		finally
		{
			TestSupport.release();
			manager.stop(0);
			System.clearProperty("installDir");
		}
		assertEquals(Arrays.asList("hello", 41), Arrays.asList(Task.received));
		assertTrue(printed.toString().contains("Result: Echo:1#t1 / hello / 42"), printed.toString());
		assertTrue(printed.toString().contains("Result: WebServiceConfiguration:1#t2 / {port=8080}"), printed.toString());
		assertFalse(printed.toString().contains("Unlisted:1#"));
		assertTrue(printed.toString().contains("delAll from agent1"));
	}
}
