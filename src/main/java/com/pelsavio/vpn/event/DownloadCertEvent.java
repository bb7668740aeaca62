/*
 * Event with no fields, so only its type carries meaning.
 */
package com.pelsavio.vpn.event;

public class DownloadCertEvent {

}
