/*
 * Stand-in for the Huawei install-referrer listener interface, which no registry serves. The Branch
 * SDK implements it in a class it loads at start; empty, since nothing here reaches Huawei's store.
 */
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
}
