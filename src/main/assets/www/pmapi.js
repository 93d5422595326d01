/*
 * Bridge from the page to the app's services. A request goes to http://pmapi/<service>/...; its
 * body travels in the header pmapi-body as Base64 of the URL-encoded UTF-8 text.
 * Notifications come back as calls to pmapi.receive(payload, notificationName).
 */
(function (window) {
    'use strict';
    if (window.pmapi) {
        return;
    }
    var handlers = {};

    function parse(text) {
        try {
            return JSON.parse(text);
        } catch (e) {
            return text;
        }
    }

    /**
     * Sends a request, e.g. pmapi.request('POST', 'db/pm/document', {a: 1}). The body may be text
     * or an object (sent as JSON). Resolves to {status, body}, body parsed as JSON when it is JSON.
     */
    function request(method, path, body) {
        return new Promise(function (resolve, reject) {
            var xhr = new XMLHttpRequest();
            xhr.open(method, 'http://pmapi/' + String(path).replace(/^\/+/, ''), true);
            if (body !== undefined && body !== null) {
                var text = typeof body === 'string' ? body : JSON.stringify(body);
                xhr.setRequestHeader('pmapi-body', window.btoa(encodeURIComponent(text)));
            }
            xhr.onload = function () {
                resolve({status: xhr.status, body: parse(xhr.responseText)});
            };
            xhr.onerror = function () {
                reject(new Error(method + ' ' + path + ' failed'));
            };
            xhr.send();
        });
    }

    /** Called by the app with a notification's payload and name. */
    function receive(payload, notificationName) {
        var handler = handlers[notificationName];
        if (handler) {
            handler(payload, notificationName);
        }
    }

    /**
     * Calls fn(payload, name) for each notification of that name, e.g. 'meiRequest' or
     * 'DocumentChangedNotification/<docid>'.
     */
    function subscribe(notificationName, fn) {
        handlers[notificationName] = fn;
        var path = notificationName.split('/').map(encodeURIComponent).join('/');
        return request('POST', 'notify/events/' + path, {script: window.pmapi.script});
    }

    function unsubscribe(notificationName) {
        delete handlers[notificationName];
        var path = notificationName.split('/').map(encodeURIComponent).join('/');
        return request('DELETE', 'notify/events/' + path);
    }

    window.pmapi = {
        request: request,
        receive: receive,
        subscribe: subscribe,
        unsubscribe: unsubscribe,
        handlers: handlers,
        // The script to register with services that take one ({} becomes the payload)
        script: 'pmapi.receive({}, {notificationName})'
    };
})(window);
