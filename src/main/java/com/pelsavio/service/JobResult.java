package com.pelsavio.service;

import android.os.Bundle;

import java.io.Serializable;

/**
 * What a job broadcasts: its payload on .succ, the Integer errno on .erro.
 */
public class JobResult<T> implements Serializable {
    private static final long serialVersionUID = 2311489163587103352L;
    static final String EXTRA_JOB_RESULT = "job_result";

    public T result;

    public JobResult() {
    }

    /**
     * Null when the extras hold no result.
     */
    public static JobResult getJobResult(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Object o = extras.getSerializable(EXTRA_JOB_RESULT);
        return (o instanceof JobResult) ? (JobResult) o : null;
    }
}
