/*
 * Holds a channel's delivery result counts as volatile int fields, each with a matching int array
 * that the constructor sizes at one slot per thread. Apart from the constructor and reset(), every
 * value is read and written only through plain get and set methods. Nothing here increments or
 * sums anything, so callers must add up the per-thread slots into a scalar themselves. After
 * reset(), most arrays are null, and their getters return null until new arrays are set.
 */
package com.ralbefen.mts.util.dto;

/**
 * 채널에서 발송 현황을 담아 놓는 클래스. Cnt_xxx 는 전체 메일에 대한 결과 값을 담으며 Cnts_xxx는
 * 스레드별로 하나씩 따로 담을 수 있게 array로 되어 있다.
 * 
 * 
 */
public class CountInfo {

    /**
     * Volatile makes each single read or write seen by other threads, but it does not make a get
     * followed by a set atomic. Code that raises one counter from several threads needs its own
     * lock around that pair.
     */
    private volatile int Cnt_250 = 0;
    private volatile int Cnt_421 = 0;
    private volatile int Cnt_450 = 0;
    private volatile int Cnt_451 = 0;
    private volatile int Cnt_452 = 0;
    private volatile int Cnt_550 = 0;
    private volatile int Cnt_552 = 0;
    private volatile int Cnt_553 = 0;
    private volatile int Cnt_554 = 0;
    private volatile int Cnt_600 = 0;
    private volatile int Cnt_601 = 0;
    private volatile int Cnt_602 = 0;
    private volatile int Cnt_610 = 0;
    private volatile int Cnt_700 = 0;
    private volatile int Cnt_701 = 0;
    private volatile int Cnt_702 = 0;
    private volatile int Cnt_703 = 0;
    private volatile int Cnt_704 = 0;
    private volatile int Cnt_800 = 0;
    private volatile int Cnt_888 = 0;
    private volatile int Cnt_999 = 0;
    /**
     * reset() treats these three differently from the numbered counters: it zeroes only
     * m_iSendCount, and m_iTotalCount and m_iMakingCount keep their values.
     */
    private volatile int m_iTotalCount = 0;
    private volatile int m_iSendCount = 0;
    private volatile int m_iMakingCount = 0;


    /**
     * Volatile here covers only the array reference. Writes to elements through a returned array
     * get no volatile visibility.
     */
    private volatile int[] Cnts_250 = null;
    private volatile int[] Cnts_421 = null;
    private volatile int[] Cnts_450 = null;
    private volatile int[] Cnts_451 = null;
    private volatile int[] Cnts_452 = null;
    private volatile int[] Cnts_550 = null;
    private volatile int[] Cnts_552 = null;
    private volatile int[] Cnts_553 = null;
    private volatile int[] Cnts_554 = null;
    private volatile int[] Cnts_600 = null;
    private volatile int[] Cnts_601 = null;
    private volatile int[] Cnts_602 = null;
    private volatile int[] Cnts_610 = null;
    private volatile int[] Cnts_700 = null;
    private volatile int[] Cnts_701 = null;
    private volatile int[] Cnts_702 = null;
    private volatile int[] Cnts_703 = null;
    private volatile int[] Cnts_704 = null;
    private volatile int[] Cnts_800 = null;
    private volatile int[] Cnts_888 = null;
    private volatile int[] Cnts_999 = null;
    private volatile int[] m_iTotalCounts = null;
    private volatile int[] m_iSendCounts = null;
    private volatile int[] m_iMakingCounts = null;

    /**
     * Allocates all 24 arrays at length _iThreadCount, with every slot starting at 0. A per-thread
     * index must then lie in 0 to _iThreadCount - 1. A count of 0 gives empty arrays, so any index
     * throws. A negative count throws NegativeArraySizeException at the first allocation.
     */
    public CountInfo(int _iThreadCount) {
        Cnts_250 = new int[_iThreadCount];
        Cnts_421 = new int[_iThreadCount];
        Cnts_450 = new int[_iThreadCount];
        Cnts_451 = new int[_iThreadCount];
        Cnts_452 = new int[_iThreadCount];
        Cnts_550 = new int[_iThreadCount];
        Cnts_552 = new int[_iThreadCount];
        Cnts_553 = new int[_iThreadCount];
        Cnts_554 = new int[_iThreadCount];
        Cnts_600 = new int[_iThreadCount];
        Cnts_601 = new int[_iThreadCount];
        Cnts_602 = new int[_iThreadCount];
        Cnts_610 = new int[_iThreadCount];
        Cnts_700 = new int[_iThreadCount];
        Cnts_701 = new int[_iThreadCount];
        Cnts_702 = new int[_iThreadCount];
        Cnts_703 = new int[_iThreadCount];
        Cnts_704 = new int[_iThreadCount];
        Cnts_800 = new int[_iThreadCount];
        Cnts_888 = new int[_iThreadCount];
        Cnts_999 = new int[_iThreadCount];
        m_iTotalCounts = new int[_iThreadCount];
        m_iSendCounts = new int[_iThreadCount];
        m_iMakingCounts = new int[_iThreadCount];
    }// end-of-CountInfo


    /**
     * Scalar getters and setters read and write the field directly, with no range check, so any
     * value, including a negative one, is stored as given.
     */
    public int getCnt_250() {
        return Cnt_250;
    }

    public void setCnt_250(int cnt_250) {
        Cnt_250 = cnt_250;
    }

    public int getCnt_421() {
        return Cnt_421;
    }

    public void setCnt_421(int cnt_421) {
        Cnt_421 = cnt_421;
    }

    public int getCnt_450() {
        return Cnt_450;
    }

    public void setCnt_450(int cnt_450) {
        Cnt_450 = cnt_450;
    }

    public int getCnt_451() {
        return Cnt_451;
    }

    public void setCnt_451(int cnt_451) {
        Cnt_451 = cnt_451;
    }

    public int getCnt_452() {
        return Cnt_452;
    }

    public void setCnt_452(int cnt_452) {
        Cnt_452 = cnt_452;
    }

    public int getCnt_550() {
        return Cnt_550;
    }

    public void setCnt_550(int cnt_550) {
        Cnt_550 = cnt_550;
    }

    public int getCnt_552() {
        return Cnt_552;
    }

    public void setCnt_552(int cnt_552) {
        Cnt_552 = cnt_552;
    }

    public int getCnt_553() {
        return Cnt_553;
    }

    public void setCnt_553(int cnt_553) {
        Cnt_553 = cnt_553;
    }

    public int getCnt_554() {
        return Cnt_554;
    }

    public void setCnt_554(int cnt_554) {
        Cnt_554 = cnt_554;
    }

    public int getCnt_600() {
        return Cnt_600;
    }

    public void setCnt_600(int cnt_600) {
        Cnt_600 = cnt_600;
    }

    public int getCnt_601() {
        return Cnt_601;
    }

    public void setCnt_601(int cnt_601) {
        Cnt_601 = cnt_601;
    }

    public int getCnt_602() {
        return Cnt_602;
    }

    public void setCnt_602(int cnt_602) {
        Cnt_602 = cnt_602;
    }

    public int getCnt_610() {
        return Cnt_610;
    }

    public void setCnt_610(int cnt_610) {
        Cnt_610 = cnt_610;
    }

    public int getCnt_700() {
        return Cnt_700;
    }

    public void setCnt_700(int cnt_700) {
        Cnt_700 = cnt_700;
    }

    public int getCnt_701() {
        return Cnt_701;
    }

    public void setCnt_701(int cnt_701) {
        Cnt_701 = cnt_701;
    }

    public int getCnt_702() {
        return Cnt_702;
    }

    public void setCnt_702(int cnt_702) {
        Cnt_702 = cnt_702;
    }

    public int getCnt_703() {
        return Cnt_703;
    }

    public void setCnt_703(int cnt_703) {
        Cnt_703 = cnt_703;
    }

    public int getCnt_704() {
        return Cnt_704;
    }

    public void setCnt_704(int cnt_704) {
        Cnt_704 = cnt_704;
    }

    public int getCnt_800() {
        return Cnt_800;
    }

    public void setCnt_800(int cnt_800) {
        Cnt_800 = cnt_800;
    }

    public int getCnt_888() {
        return Cnt_888;
    }

    public void setCnt_888(int cnt_888) {
        Cnt_888 = cnt_888;
    }

    public int getCnt_999() {
        return Cnt_999;
    }

    public void setCnt_999(int cnt_999) {
        Cnt_999 = cnt_999;
    }

    public int getTotalCount() {
        return m_iTotalCount;
    }

    public void setTotalCount(int totalCount) {
        m_iTotalCount = totalCount;
    }

    public int getSendCount() {
        return m_iSendCount;
    }

    public void setSendCount(int sendCount) {
        m_iSendCount = sendCount;
    }

    public int getMakingCount() {
        return m_iMakingCount;
    }

    public void setMakingCount(int makingCount) {
        m_iMakingCount = makingCount;
    }

    /**
     * Array getters hand back the live array, not a copy. For example, getCnts_250()[2]++ changes
     * this object's slot for thread 2 directly. After reset(), this getter returns null.
     */
    public int[] getCnts_250() {
        return Cnts_250;
    }

    /**
     * Array setters install the caller's array unchecked. Its length need not match the
     * constructor's thread count, and passing null makes the getter return null.
     */
    public void setCnts_250(int[] cnts_250) {
        Cnts_250 = cnts_250;
    }

    public int[] getCnts_421() {
        return Cnts_421;
    }

    public void setCnts_421(int[] cnts_421) {
        Cnts_421 = cnts_421;
    }

    public int[] getCnts_450() {
        return Cnts_450;
    }

    public void setCnts_450(int[] cnts_450) {
        Cnts_450 = cnts_450;
    }

    public int[] getCnts_451() {
        return Cnts_451;
    }

    public void setCnts_451(int[] cnts_451) {
        Cnts_451 = cnts_451;
    }

    public int[] getCnts_452() {
        return Cnts_452;
    }

    public void setCnts_452(int[] cnts_452) {
        Cnts_452 = cnts_452;
    }

    public int[] getCnts_550() {
        return Cnts_550;
    }

    public void setCnts_550(int[] cnts_550) {
        Cnts_550 = cnts_550;
    }

    public int[] getCnts_552() {
        return Cnts_552;
    }

    public void setCnts_552(int[] cnts_552) {
        Cnts_552 = cnts_552;
    }

    public int[] getCnts_553() {
        return Cnts_553;
    }

    public void setCnts_553(int[] cnts_553) {
        Cnts_553 = cnts_553;
    }

    public int[] getCnts_554() {
        return Cnts_554;
    }

    public void setCnts_554(int[] cnts_554) {
        Cnts_554 = cnts_554;
    }

    public int[] getCnts_600() {
        return Cnts_600;
    }

    public void setCnts_600(int[] cnts_600) {
        Cnts_600 = cnts_600;
    }

    public int[] getCnts_601() {
        return Cnts_601;
    }

    public void setCnts_601(int[] cnts_601) {
        Cnts_601 = cnts_601;
    }

    public int[] getCnts_602() {
        return Cnts_602;
    }

    public void setCnts_602(int[] cnts_602) {
        Cnts_602 = cnts_602;
    }

    public int[] getCnts_610() {
        return Cnts_610;
    }

    public void setCnts_610(int[] cnts_610) {
        Cnts_610 = cnts_610;
    }

    public int[] getCnts_700() {
        return Cnts_700;
    }

    public void setCnts_700(int[] cnts_700) {
        Cnts_700 = cnts_700;
    }

    public int[] getCnts_701() {
        return Cnts_701;
    }

    public void setCnts_701(int[] cnts_701) {
        Cnts_701 = cnts_701;
    }

    public int[] getCnts_702() {
        return Cnts_702;
    }

    public void setCnts_702(int[] cnts_702) {
        Cnts_702 = cnts_702;
    }

    public int[] getCnts_703() {
        return Cnts_703;
    }

    public void setCnts_703(int[] cnts_703) {
        Cnts_703 = cnts_703;
    }

    public int[] getCnts_704() {
        return Cnts_704;
    }

    public void setCnts_704(int[] cnts_704) {
        Cnts_704 = cnts_704;
    }

    public int[] getCnts_800() {
        return Cnts_800;
    }

    public void setCnts_800(int[] cnts_800) {
        Cnts_800 = cnts_800;
    }

    public int[] getCnts_888() {
        return Cnts_888;
    }

    public void setCnts_888(int[] cnts_888) {
        Cnts_888 = cnts_888;
    }

    public int[] getCnts_999() {
        return Cnts_999;
    }

    public void setCnts_999(int[] cnts_999) {
        Cnts_999 = cnts_999;
    }

    /**
     * m_iTotalCounts is the only array that reset() leaves in place. This getter keeps returning
     * the constructor's array, or the last one set, across resets.
     */
    public int[] getTotalCounts() {
        return m_iTotalCounts;
    }

    public void setTotalCounts(int[] totalCounts) {
        m_iTotalCounts = totalCounts;
    }

    public int[] getSendCounts() {
        return m_iSendCounts;
    }

    public void setSendCounts(int[] sendCounts) {
        m_iSendCounts = sendCounts;
    }

    public int[] getMakingCounts() {
        return m_iMakingCounts;
    }

    public void setMakingCounts(int[] makingCounts) {
        m_iMakingCounts = makingCounts;
    }

    /**
     * Zeroes the 21 numbered scalars and m_iSendCount, and sets 23 arrays to null, leaving
     * m_iTotalCount, m_iMakingCount and m_iTotalCounts as they were. Each write is a separate
     * volatile store with no lock, so a reader running at the same time can see some fields
     * already cleared and others not yet.
     */
    public void reset() {
        Cnt_250 = 0;
        Cnt_421 = 0;
        Cnt_450 = 0;
        Cnt_451 = 0;
        Cnt_452 = 0;
        Cnt_550 = 0;
        Cnt_552 = 0;
        Cnt_553 = 0;
        Cnt_554 = 0;
        Cnt_600 = 0;
        Cnt_601 = 0;
        Cnt_602 = 0;
        Cnt_610 = 0;
        Cnt_700 = 0;
        Cnt_701 = 0;
        Cnt_702 = 0;
        Cnt_703 = 0;
        Cnt_704 = 0;
        Cnt_800 = 0;
        Cnt_888 = 0;
        Cnt_999 = 0;
        m_iSendCount = 0;
        // Arrays are dropped rather than zeroed. Per-thread code must install new arrays through
        // the setters before indexing again; for example, getCnts_421()[0] after reset() throws
        // NullPointerException.
        Cnts_250 = null;
        Cnts_421 = null;
        Cnts_450 = null;
        Cnts_451 = null;
        Cnts_452 = null;
        Cnts_550 = null;
        Cnts_552 = null;
        Cnts_553 = null;
        Cnts_554 = null;
        Cnts_600 = null;
        Cnts_601 = null;
        Cnts_602 = null;
        Cnts_610 = null;
        Cnts_700 = null;
        Cnts_701 = null;
        Cnts_702 = null;
        Cnts_703 = null;
        Cnts_704 = null;
        Cnts_800 = null;
        Cnts_888 = null;
        Cnts_999 = null;
        // m_iMakingCounts is nulled here even though its scalar m_iMakingCount is not zeroed
        // above.
        m_iSendCounts = null;
        m_iMakingCounts = null;
    }


}// end-of-CountInfo
