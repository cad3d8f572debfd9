/*
 * Keeps the signed-in account id in one static field shared by the whole process.
 */
package com.brivivia.sdk.common.user;

public class UserManager {
    private static String accountId;

    /** The signed-in account id; null when nobody is signed in. */
    public static void setAccountId(String id) {
        accountId = id;
    }

    public static String getAccountId() {
        return accountId;
    }
}
