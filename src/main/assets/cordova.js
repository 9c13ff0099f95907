/*
 * cordova.js of the app's H5 bundles, for the app's Cordova host (org.apache.cordova.engine):
 * cordova.exec(success, fail, service, action, args) goes to the native bridge _cordovaNative,
 * and the host answers through cordova.callbackFromNative(callbackId, isSuccess, status, args,
 * keepCallback). AppBean.unzipApp puts it in www/ (from www/www.zip); module bundles get this copy.
 */
(function () {
    if (window.cordova) {
        return;
    }
    var cordova = {
        callbackId: Math.floor(Math.random() * 2000000000),
        callbacks: {},
        exec: function (success, fail, service, action, args) {
            var id = service + cordova.callbackId++;
            if (success || fail) {
                cordova.callbacks[id] = {success: success, fail: fail};
            }
            window._cordovaNative.exec(service, action, id, JSON.stringify(args || []));
        },
        callbackFromNative: function (id, isSuccess, status, args, keepCallback) {
            var cb = cordova.callbacks[id];
            if (cb) {
                if (isSuccess && status == 1) {
                    cb.success && cb.success.apply(null, args);
                } else if (!isSuccess) {
                    cb.fail && cb.fail.apply(null, args);
                }
                if (!keepCallback) {
                    delete cordova.callbacks[id];
                }
            }
        }
    };
    window.cordova = cordova;
})();
