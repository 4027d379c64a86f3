package com.talnerix.pointofsale.posBaxiIris;

/**
 * Callback that receives a result value.
 */
public interface Runnable<TResult> {
    /**
     * Same simple name as java.lang.Runnable, so unqualified use in this package means this type.
     */
    void run(TResult callbackResponse);
}
