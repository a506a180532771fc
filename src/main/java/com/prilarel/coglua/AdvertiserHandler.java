/*
 * Callback for forwarding tracked events and payments to an advertiser.
 */
package com.prilarel.coglua;

public interface AdvertiserHandler {
	public void advertiserTrackEvent(String category, String action);
	public void advertiserTrackPayment(String orderId, double price, String currencyType);
}
