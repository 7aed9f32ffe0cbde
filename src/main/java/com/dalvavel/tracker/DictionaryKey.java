/*
 * Keys of the dictionary table, stored by EventDatabase under name().
 */
package com.dalvavel.tracker;

enum DictionaryKey {
    InstallationReportSend,
    InstallationReferrer,
    InstallationReferrerExtras
}
