// Stand-in for comScore's EventType: the kind of an application event.
package com.comscore.applications;

public enum EventType {
	Start, View
}
