/*
 * Checks per-domain send codes once a minute: it reads the monitor's counters, works out each
 * domain's share of 421 and 452 codes and its ratio of 250 to 602 codes, and keeps the latest
 * counter object for each domain. Interrupting the thread during its sleep ends it, while any
 * other exception is logged and the loop goes on.
 */
package com.ralbefen.mts.mail;

import com.ralbefen.mts.MtsStart;
import com.ralbefen.mts.mail.util.DomainSendCodeDTO;
import com.ralbefen.mts.util.MonitorInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DeliveryController extends Thread
{
	
	private MonitorInfo m_Monitor = null;
		
	/**
	 * Maps each domain to the counter object from the latest pass. An entry is replaced every
	 * minute and is not removed when the domain drops out.
	 */
	private HashMap m_hmPrevDtos = new HashMap();
	
	public DeliveryController(MonitorInfo _monitor)
	{
		this.m_Monitor = _monitor;
		
	}
	
	public void run()
	{
		while(true)
        {
            try
            {
                try
                {
                    //- 60초간 sleep 
                    sleep(60 * 1000);
                }
                catch(Exception ignore) {
                    // MailManager.close() interrupts this thread to end it.
                    if (ignore instanceof InterruptedException) return;
                    MtsStart.logger.error("", ignore);
                }

                // With no monitor, each pass only sleeps.
                if(m_Monitor != null)
                {
                    HashMap _hmSendCodesDomains = m_Monitor.getSendCodesDomains();
                    Collection set = _hmSendCodesDomains.keySet();
                    Iterator iter = set.iterator();
                    
                    while(iter.hasNext())
                    {
                    	String sDomain = (String)iter.next();
                    	DomainSendCodeDTO dto = (DomainSendCodeDTO)_hmSendCodesDomains.get(sDomain);
                    	
                    	int Cnt_250 = dto.Cnt_250;
                    	int Cnt_600 = dto.Cnt_600; 
                    	int Cnt_602 = dto.Cnt_602;
                    	int Cnt_700 = dto.Cnt_700; 
                    	int Cnt_704 = dto.Cnt_704; 
                    	int Cnt_452 = dto.Cnt_452; 
                    	int Cnt_421 = dto.Cnt_421;    
                    	
                    	// Both shares are 0.0 when the total is zero. The cast makes 30 of 120
                    	// give 0.25 instead of integer 0.
                    	double percentOf_421 = dto.Cnt_Total == 0 ? 0.0 : (double)dto.Cnt_421/dto.Cnt_Total;
                    	double percentOf_452 = dto.Cnt_Total == 0 ? 0.0 : (double)dto.Cnt_452/dto.Cnt_Total;
                    	
                    	// True when 250 codes reach 80% of a nonzero 602 count (80 against 100
                    	// gives 0.8), or when 421 codes are at least 80% of the total.
                    	if((Cnt_602 != 0 && ((double)Cnt_250 / Cnt_602) >= 0.8) || percentOf_421 >= 0.8)
                    	{
                    		
                    	}
                    	
                    	
                    	m_hmPrevDtos.put(sDomain, dto);
                    }

                }

            }
            catch(Exception e)
            {
                // A failure inside the domain loop drops the rest of that pass, and the next pass
                // starts after the sleep.
                MtsStart.logger.error("", e);
                continue;
            }
        }
	}
	
	public double getPercentage(String sDomain, DomainSendCodeDTO dto, String sCode)
	{
		return 0.0;
	}	
}
