/*
 * Reports a job's monitoring counters to MtsStart.Adapter. Each method reads the MonitorInfo
 * stored under "_MONITOR_INFO" and the tid under "_TID" from the job's command table. It returns
 * without reporting when the job is null or is not a scheduled run. The first two methods copy
 * twelve counts from getCountInfo into an MtsServiceInfo with three trailing zeros;
 * informServiceStatus50 fills the MtsService50 from getCountInfo50 instead.
 */
package com.ralbefen.mts.util;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.util.dto.Job;
import com.ralbefen.sw.tms.service.MtsService50;
import com.ralbefen.sw.tms.tm.MtsServiceInfo;

import java.util.Date;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorInfoSender {
	private static final Logger logger = LoggerFactory.getLogger(MonitorInfoSender.class);

	public static void informServiceStatus(String _sSts,String _sStartTimeyyyyMMddHHmm, boolean _bSchedule, Job _job) {
		Hashtable<String,Object> htCommand = null;
		MonitorInfo mInfo = null;
		String sTid = null;

		// Nothing is sent for a missing job or when the caller says this is not a scheduled run.
		if (_job == null) {
			return;
		} else if (!_bSchedule) {
			return;
		}
		
		htCommand = _job.getJobCommand();
		mInfo = (MonitorInfo)htCommand.get("_MONITOR_INFO");
		sTid = (String)htCommand.get("_TID");
		
		MtsServiceInfo msi = null;
		// The count array must hold at least twelve entries, since indexes 0 to 11 are passed
		// positionally.
		int[] c = mInfo.getCountInfo();
		
		msi = new MtsServiceInfo(sTid,_sStartTimeyyyyMMddHHmm,_sSts,c[0],c[1],	c[2],c[3],c[4],c[5],c[6],c[7],c[8],c[9],c[10],c[11],0,0,0,mInfo.getErorMsg());
		MtsStart.Adapter.informServiceInfo(msi);
	}

	public static void informService(Job _job) {
		if (_job != null) {
			Hashtable htCommand = _job.getJobCommand();
			MonitorInfo info = (MonitorInfo)htCommand.get("_MONITOR_INFO");
			String sSchedule = (String)htCommand.get("_TYPE");
			// The schedule test uses the job's own "_TYPE" entry rather than a flag argument; the
			// entry must be present, as equals is called on it.
			if (!sSchedule.equals("SCHEDULE")) {
				return;
			}
			String sTid = (String)htCommand.get("_TID");
			// Reports status "R" with the current time at minute precision, as yyyyMMddHHmm.
			String sStartTimeyyyyMMddHHmm = DateUtil.dateToString("yyyyMMddHHmm",new Date());
			int[] c = info.getCountInfo();
			MtsServiceInfo msi = new MtsServiceInfo(sTid,sStartTimeyyyyMMddHHmm,"R",	
												c[0],
												c[1],
												c[2], 
												c[3],
												c[4],
												c[5],
												c[6],
												c[7],
												c[8],
												c[9],
												c[10], 
												c[11],
												0,  
												0,
												0,
												info.getErorMsg());
			MtsStart.Adapter.informServiceInfo(msi);
		}
	}		
	
	public static void informServiceStatus50(String _sSts,String _sStartTimeyyyyMMddHHmm, boolean _bSchedule, Job _job) {
		Hashtable<String,Object> htCommand = null;
		MonitorInfo mInfo = null;
		String sTid = null;

		if (_job == null) {
			return;
		}
		
		htCommand = _job.getJobCommand();
		mInfo = (MonitorInfo)htCommand.get("_MONITOR_INFO");
		sTid = (String)htCommand.get("_TID");
		
		// Both MonitorInfo.isSchedule and the caller's flag must be true before anything is sent.
		if (!mInfo.isSchedule()) {
			return;
		} else if (!_bSchedule) {
			return;
		}
		// Tid, start time, status and error message are set on the object returned by
		// getCountInfo50, which is then sent as is.
		MtsService50 mtsServiceInfo = mInfo.getCountInfo50();
		mtsServiceInfo.setTid(sTid);
		mtsServiceInfo.setStartTime(_sStartTimeyyyyMMddHHmm);
		mtsServiceInfo.setServiceStatus(_sSts);
		mtsServiceInfo.setErrMsg(mInfo.getErorMsg());
		MtsStart.Adapter.informServiceInfo(mtsServiceInfo);
	}
}
