package brio.server;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimerTest
{
	@Test(timeout = 30000)
	public void aNewElapseTimeIsUsedWhileTheTimerRuns() throws Exception
	{
		CountDownLatch fired = new CountDownLatch(1);
		Timer timer = new Timer(600, fired::countDown);
		timer.start();
		// let the timer thread begin its 600 second sleep first
		Thread.sleep(500);
		timer.setElapseTime(1);
		assertTrue(fired.await(10, TimeUnit.SECONDS));
		timer.stop();
	}

	@Test(timeout = 30000)
	public void setElapseTimeAndStopReturnWithoutARunningThread() throws Exception
	{
		Timer timer = new Timer(0, null);
		timer.setElapseTime(0);
		timer.stop();
		// with an elapse time of zero the timer thread ends at once
		timer.start();
		Thread.sleep(500);
		timer.setElapseTime(0);
		timer.stop();
		timer.stop();
		timer.setElapseTime(1);
	}
}
