/* Bridge between a web page and the app (ContentWidgetController), injected into pages loaded by URL.
   Page to app: Bridge.sendMessage(name, params, callback) calls bridgeInterface.sendMessage(name, paramsJSON, callbackId);
   app to page: Bridge.invokeCallback(callbackId, data), SBS.SecondScreen.Message.handleMessage(observerId, message),
   SBS.SecondScreen.Widget.init(widget, run, item). */
var Bridge = {
	callbacks: {},
	nextId: 1,
	sendMessage: function (name, params, callback) {
		var id = null;
		if (callback) {
			id = "callback" + Bridge.nextId++;
			Bridge.callbacks[id] = callback;
		}
		window.bridgeInterface.sendMessage(name, JSON.stringify(params || {}), id);
	},
	invokeCallback: function (id, data) {
		var callback = Bridge.callbacks[id];
		delete Bridge.callbacks[id];
		if (callback) {
			callback(data);
		}
	}
};
var SBS = window.SBS || {};
SBS.SecondScreen = SBS.SecondScreen || {};
SBS.SecondScreen.Bridge = Bridge;
SBS.SecondScreen.Message = {
	observers: {},
	nextId: 1,
	registerObserver: function (channel, type, observer) {
		var id = "observer" + SBS.SecondScreen.Message.nextId++;
		SBS.SecondScreen.Message.observers[id] = observer;
		Bridge.sendMessage("registerObserver", { observerId: id, channel: channel, type: type });
		return id;
	},
	unregisterObserver: function (id) {
		delete SBS.SecondScreen.Message.observers[id];
		Bridge.sendMessage("unregisterObserver", { observerId: id });
	},
	handleMessage: function (id, message) {
		var observer = SBS.SecondScreen.Message.observers[id];
		if (observer) {
			observer(message);
		}
	}
};
SBS.SecondScreen.Widget = {
	widget: null,
	run: null,
	item: null,
	onInit: null,
	init: function (widget, run, item) {
		var self = SBS.SecondScreen.Widget;
		self.widget = widget;
		self.run = run;
		self.item = item;
		if (self.onInit) {
			self.onInit(widget, run, item);
		}
	}
};
window.SBS = SBS;
