/*
 * Two-method hook for showing a reward ad and an insert ad.
 */
package com.ralrirex;

public interface AdShow {
    void showReward();
    void showInsert();
}
