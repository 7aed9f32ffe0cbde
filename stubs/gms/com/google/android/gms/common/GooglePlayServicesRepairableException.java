// Stand-in for Google Play services' exception of that name (see AdvertisingIdClient in stubs/gms).
package com.google.android.gms.common;

/**
 * Extends Exception directly, unlike the Play services class.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
