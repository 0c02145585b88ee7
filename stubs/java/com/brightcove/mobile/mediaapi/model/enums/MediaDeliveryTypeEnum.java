// Stand-in for the Brightcove Media API's MediaDeliveryTypeEnum: how video URLs are delivered.
package com.brightcove.mobile.mediaapi.model.enums;

public enum MediaDeliveryTypeEnum {
	HTTP
}
