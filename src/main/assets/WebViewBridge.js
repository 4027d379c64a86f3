// Page side of the bridge. The app evaluates this after each page load; it calls
// AppBridge._dispatchMessage with every answer and AppBridge.trigger with events such as
// 'barcode-scanned'. The page sends its requests with AppBridge.send.
(function () {
    if (window.AppBridge) {
        return;
    }
    var callbacks = {};
    var handlers = {};
    var nextId = 1;
    window.AppBridge = {
        // Sends {methodName, callbackId, ...params} to the app and returns the callbackId, which
        // is also the taskId that cancelTask takes.
        send: function (methodName, params, callback) {
            var message = {};
            for (var key in params) {
                message[key] = params[key];
            }
            var callbackId = 'cb' + (nextId++) + '_' + Date.now();
            message.methodName = methodName;
            message.callbackId = callbackId;
            if (callback) {
                callbacks[callbackId] = callback;
            }
            Android._invokeHandler(JSON.stringify(message));
            return callbackId;
        },
        // A "progress" answer keeps the callback registered for the answers that follow.
        _dispatchMessage: function (callbackId, responseJson) {
            var callback = callbacks[callbackId];
            if (!callback) {
                return;
            }
            var response = JSON.parse(responseJson);
            if (response.result !== 'progress') {
                delete callbacks[callbackId];
            }
            callback(response);
        },
        on: function (eventName, handler) {
            (handlers[eventName] = handlers[eventName] || []).push(handler);
        },
        trigger: function (eventName, data) {
            (handlers[eventName] || []).forEach(function (handler) {
                handler(data);
            });
        }
    };
})();
