/*
 * Carries two completion flags, one for the list download and one for the certificate download,
 * with chained setters so a sender can set both in one expression.
 */
package com.pelsavio.vpn.event;

/** 
 * Indicated the downloaded status of dclist and certificate.
 * */
public class SpeedtestPrepareEvent {
    /**
     * Both flags start false, so a receiver sees "not done" for any flag no setter touched.
     */
    private boolean mDownloadDCListDone = false;
    private boolean mDownloadCertDone = false;

    public boolean isDownloadDCListDone() {
        return mDownloadDCListDone;
    }

    public SpeedtestPrepareEvent setDownloadDCListDone(boolean mDownloadDCListDone) {
        this.mDownloadDCListDone = mDownloadDCListDone;
        return this;
    }

    public boolean isDownloadCertDone() {
        return mDownloadCertDone;
    }

    public SpeedtestPrepareEvent setDownloadCertDone(boolean mDownloadDCCertsDone) {
        this.mDownloadCertDone = mDownloadDCCertsDone;
        return this;
    }

}
