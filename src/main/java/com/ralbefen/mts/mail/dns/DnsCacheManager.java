/*
 * Keeps the MX and A answers for a configured list of domains in dnsjava's shared default cache
 * and refreshes them on a schedule. The constructor sets the next refresh time as an HHmm string
 * and runs a first pass at once. run() then wakes at each minute boundary and compares the current
 * HHmm with that target. On a match it moves the target forward and calls setCache, which looks up
 * MX records for each domain and then A records for each MX target. Each answer is re-added to the
 * cache with the configured TTL, and the static runnable flag shared by every instance ends the
 * loop.
 */
package com.ralbefen.mts.mail.dns;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.mts.Config;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Credibility;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * 설정된 Domain 목록의 MX / A Record를 주기적으로 DNS Cache에 설정한다.
 */
public class DnsCacheManager extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(DnsCacheManager.class);

    /**
     * Four-digit HHmm text such as "1430". It is written by the constructor and by run() and is
     * compared as a string with the current minute.
     */
    private String sNextCacheTime = "";

    /**
     * Static, so stopCache and resumeCache act on every instance. Volatile, so a write from
     * another thread is seen on the loop's next check.
     */
    private static volatile boolean runnable = true;

    public DnsCacheManager() {
        try {
            // Next Cache Time 설정
            sNextCacheTime = DateUtil.addSeconds(Config.getDNSCacheTtl(), "HHmm");
            logger.info("* NextCacheTime : " + sNextCacheTime);

            // 처음 시작시에는 즉시 Setting 한다.
            logger.info("* First Cache Start...");
            // The first pass runs on the thread that constructs the object, before start() is
            // called, so construction blocks until every lookup finishes.
            setCache();
            logger.info("* First Cache End...");
        } catch (Exception e) {
            logger.error(null, e);
        }
    }

    /**
     * Thread Running Method
     */
    public void run() {
        int interval = 1000 * 60;

        while (runnable) {
            try {
                // Sleeps to the next whole minute. For example, if currentTimeMillis % 60000 is
                // 45000, it sleeps 15000 ms. An interrupt is only printed, and the loop goes on to
                // the time check.
                sleep(interval - System.currentTimeMillis() % interval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String sCurrentTm = DateUtil.dateToString("HHmm", new Date());
            logger.info("* CurrentTm : " + sCurrentTm.substring(0, 2) + ":" + sCurrentTm.substring(2) + " / NextCacheTime : " + sNextCacheTime.substring(0, 2) + ":" + sNextCacheTime.substring(2));
            // Checked once per wake-up, so the target only fires when the loop wakes inside that
            // exact minute.
            if (sCurrentTm.trim().equals(sNextCacheTime)) {
                try {
                    // The next target is computed before the refresh, so the time the lookups take
                    // does not shift the schedule.
                    sNextCacheTime = DateUtil.addSeconds(Config.getDNSCacheTtl(), "HHmm");
                } catch (Exception e) {
                    logger.error(null, e);
                }

                setCache();
            }
        }
    }

    /**
     * DNS Cache를 멈춘다.
     */
    public static void stopCache() {
        // The loop sees this only after its current sleep and any refresh finish. Once run() has
        // returned, resumeCache does not restart it.
        runnable = false;
    }

    /**
     * DNS Cache를 재개한다.
     */
    public static void resumeCache() {
        runnable = true;
    }

    /**
     * DNS Cache를 설정한다.
     */
    public void setCache() {
        // Resets dnsjava's default lookup state before the pass, so the records re-added below go
        // into the default cache as it is after this call.
        Lookup.refreshDefault();
        // DNS Cache Domain List 설정
        for (int i = 0; i < Config.getDNSCacheDomains().length; i++) {
            // The domain list is read from Config on each pass. The returned records are
            // discarded; only the cache side effect matters.
            lookupMXRecord(Config.getDNSCacheDomains()[i]);
        }
    }

    /**
     * Domain에 해당하는 MX Record를 설정하고 각 Record에 해당하는 A Record를 삽입한다. Put MX Record & A Record
     *
     * @param domain
     * @return Record[]
     */
    public static Record[] lookupMXRecord(String domain) {
        Record[] records = null;
        Lookup mxLookup = null;
        String resultMXLookup = null;
        int indexDnsServer = 0;

        try {
            // One Lookup object is reused for every server; only its resolver is swapped.
            mxLookup = new Lookup(domain, Type.MX);
            for (indexDnsServer = 0; indexDnsServer < Config.getDNSServer().length; indexDnsServer++) {
                // 초기화
                resultMXLookup = null;

                // If building the resolver or running the lookup throws, the outer catch ends all
                // remaining server attempts and returns whatever records were set so far.
                mxLookup.setResolver(new SimpleResolver(Config.getDNSServer()[indexDnsServer]));

                records = mxLookup.run();

                // The switch only produces log text; a result code not listed here leaves it null.
                switch (mxLookup.getResult()) {
                case Lookup.SUCCESSFUL:
                    resultMXLookup = "SUCCESSFUL";
                    break;
                case Lookup.UNRECOVERABLE:
                    resultMXLookup = "UNRECOVERABLE";
                    break;
                case Lookup.TRY_AGAIN:
                    resultMXLookup = "TRY_AGAIN";
                    break;
                case Lookup.HOST_NOT_FOUND:
                    resultMXLookup = "HOST_NOT_FOUND";
                    break;
                case Lookup.TYPE_NOT_FOUND:
                    resultMXLookup = "TYPE_NOT_FOUND";
                    break;
                default:
                    break;
                }

                logger.info("lookup MX Record: " + Config.getDNSServer()[indexDnsServer] + ", " + domain + ", " + resultMXLookup);

                // A non-null answer comes from a successful lookup, so every element is an MX
                // record of this domain.
                if (records != null) {
                    keepInCache(records);
                    MXRecord mxRecord = null;
                    String mxrecord = null;
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < records.length; i++) {
                        mxRecord = (MXRecord) records[i];
                        // Builds one log line: the count, then target/TTL pairs joined by commas.
                        if (i == 0) {
                            sb.append("\t[");
                            sb.append(records.length);
                            sb.append("개] ");
                            sb.append(mxRecord.getTarget().toString());
                            sb.append("/");
                            sb.append(mxRecord.getTTL());
                            sb.append("(TTL)");
                        } else {
                            sb.append(", ");
                            sb.append(mxRecord.getTarget().toString());
                            sb.append("/");
                            sb.append(mxRecord.getTTL());
                            sb.append("(TTL)");
                        }
                    }
                    logger.info(sb.toString());

                    // getTarget()을 전부 돌려서 A Record를 설정한다.
                    for (int i = 0; i < records.length; i++) {
                        mxRecord = (MXRecord) records[i];
                        mxrecord = mxRecord.getTarget().toString();
                        // Each MX host's A records are looked up and cached too, so a later
                        // delivery to that host can be answered from the cache.
                        lookupARecord(mxrecord);

                    }
                } else {
                    System.out.println("\t[0개]");
                    // TYPE_NOT_FOUND means the name exists but has no MX, so the domain's own A
                    // record is cached instead.
                    if (Lookup.TYPE_NOT_FOUND == mxLookup.getResult()) {
                        lookupARecord(domain);
                    }
                }

                // TRY_AGAIN 인 경우에만 다음 DNS Server로 재시도한다.
                if (mxLookup.getResult() != Lookup.TRY_AGAIN) {
                    // Only TRY_AGAIN moves on to the next server. For servers [s1, s2], TRY_AGAIN
                    // from s1 tries s2, while HOST_NOT_FOUND from s1 stops at once. If every
                    // server answers TRY_AGAIN, null is returned.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return records;
    }

    /**
     * Mirrors lookupMXRecord for type A: the same server order, TRY_AGAIN retry rule and caching,
     * but with no fallback lookup.
     */
    public static Record[] lookupARecord(String domain) {
        Record[] records = null;
        Lookup mxLookup = null;
        String resultARecord = null;
        int indexDnsServer = 0;

        try {
            mxLookup = new Lookup(domain, Type.A);
            for (indexDnsServer = 0; indexDnsServer < Config.getDNSServer().length; indexDnsServer++) {
                // 초기화
                resultARecord = null;

                mxLookup.setResolver(new SimpleResolver(Config.getDNSServer()[indexDnsServer]));

                records = mxLookup.run();

                switch (mxLookup.getResult()) {
                case Lookup.SUCCESSFUL:
                    resultARecord = "SUCCESSFUL";
                    break;
                case Lookup.UNRECOVERABLE:
                    resultARecord = "UNRECOVERABLE";
                    break;
                case Lookup.TRY_AGAIN:
                    resultARecord = "TRY_AGAIN";
                    break;
                case Lookup.HOST_NOT_FOUND:
                    resultARecord = "HOST_NOT_FOUND";
                    break;
                case Lookup.TYPE_NOT_FOUND:
                    resultARecord = "TYPE_NOT_FOUND";
                    break;
                default:
                    break;
                }

                logger.info("lookup A  Record: " + Config.getDNSServer()[indexDnsServer] + ", " + domain + ", " + resultARecord);

                // Only a successful answer is cached and printed.
                if (resultARecord.equals("SUCCESSFUL")) {
                    keepInCache(records);
                    ARecord aRecord = null;
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < records.length; i++) {
                        aRecord = (ARecord) records[i];
                        if (i == 0) {
                            sb.append("\t[");
                            sb.append(records.length);
                            sb.append("개] ");
                            sb.append(aRecord.getAddress().getHostAddress());
                            sb.append("/");
                            sb.append(aRecord.getTTL());
                            sb.append("(TTL)");
                        } else {
                            sb.append(", ");
                            sb.append(aRecord.getAddress().getHostAddress());
                            sb.append("/");
                            sb.append(aRecord.getTTL());
                            sb.append("(TTL)");
                        }
                    }
                    // Unlike the MX summary, this summary goes to standard output, not the logger.
                    System.out.println(sb.toString());
                }

                // TRY_AGAIN 인 경우에만 다음 DNS Server로 재시도한다.
                if (mxLookup.getResult() != Lookup.TRY_AGAIN) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return records;
    }

    /**
     * Puts the answers back into the shared default cache with the TTL dns.cache.ttl, so they stay
     * that long whatever their own TTL.
     */
    private static void keepInCache(Record[] records) {
        // All answers go into one RRset, as they share the name, type and class of a single
        // lookup.
        RRset rrset = new RRset();
        for (Record r : records) {
            // Rebuilds each record from its name, type, class and canonical wire rdata, with the
            // TTL replaced by the configured one.
            rrset.addRR(Record.newRecord(r.getName(), r.getType(), r.getDClass(), Config.getDNSCacheTtl(), r.rdataToWireCanonical()));
        }
        // Added at AUTH_ANSWER, the credibility dnsjava assigns to authoritative answers.
        Lookup.getDefaultCache(DClass.IN).addRRset(rrset, Credibility.AUTH_ANSWER);
    }
}
