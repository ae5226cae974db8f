package com.ralbefen.mts;

import com.ralbefen.mts.util.dto.Job;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single worker thread, started when the class loads, that verifies queued jobs keyed by tid.
 */
public class ValidatorManager extends Thread{
	private static final Logger logger = LoggerFactory.getLogger(ValidatorManager.class);

	static private ValidatorManager manager = new ValidatorManager();

	static private Hashtable<String,Job> m_htJobs = new Hashtable<String,Job>();

	static private Object m_lock = new Object();

	static private boolean m_bRun = false;

	private ValidatorManager() {
		start();
	}
	public static Job getJob(String _sTid) {
		return m_htJobs.get(_sTid);
	}

	public static void enQueue(Job job){
		logger.info(" - Tid : "+job.getTid()+" - verifyEnQueue");
		// A job with an existing tid replaces the queued one.
		m_htJobs.put(job.getTid(), job);

		// If the worker is mid-pass, no notify is sent. The job is picked up on a later pass or
		// after the timed wait.
		if(!m_bRun) {
			synchronized (m_lock) {
				m_lock.notify();
			}
		}
	}

	@Override
	public void run() {
		while(true) {
			try {
				work();

				m_bRun = false;
				synchronized (m_lock) {
					// Wakes at least every 20 seconds, so queued jobs are checked even without a
					// notify.
					m_lock.wait(20 * 1000);
					m_bRun = true;
				}
			} catch(Exception e) {
				logger.error("",e);
			}
		}
	}

	private void work()
	{
		Job _job = null;
		// Hashtable enumerations are not fail-fast, so removing entries during the loop does not
		// throw.
		for (Enumeration<Job> enu = m_htJobs.elements(); enu.hasMoreElements();)
		{
			_job = (Job) enu
					.nextElement();
			Hashtable htCommand = _job.getJobCommand();
			RequestValidator vw = null;
				vw = new RequestValidator(htCommand);

				try {
				if (vw.doVerify()) {
					JobManager.enQueue(_job);
					logger.info(" - Tid : "+_job.getTid()+" - verifyOk");
				}
				else {
					logger.info(" - Tid : "+_job.getTid()+" - verifyFailed");
				}
				} finally {
				vw.close();
				}
				// Removed whether or not it verified, so a failed job is not retried. If doVerify
				// throws, the job stays queued for the next pass.
				// Compared by identity, as Job.equals compares tids: a replacement with the same tid stays.
				synchronized (m_htJobs) {
					if (m_htJobs.get(_job.getTid()) == _job) {
						m_htJobs.remove(_job.getTid());
					}
				}
		}

	}
}
