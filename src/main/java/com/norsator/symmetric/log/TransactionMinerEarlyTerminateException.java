package com.norsator.symmetric.log;

/**
 * Thrown by a transaction miner that has to end the current mining run early; the job tries again
 * on its next run.
 */
public class TransactionMinerEarlyTerminateException extends Exception {

    private static final long serialVersionUID = 1L;

    public TransactionMinerEarlyTerminateException(String message) {
        super(message);
    }

}
