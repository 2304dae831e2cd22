// The app's page script. LoginActivity and MioScraper inject it after a page of the member site
// has loaded. It performs the action that miomix.getAction() names against the page's own site
// and hands the answer to miomix.deliverResult(status, text): "auth" logs in with
// miomix.getMioID() / getMioPassword(); "getCoupon" and "getPacket" fetch the coupon status and
// packet logs as JSON; "setCoupon" posts miomix.getArgs() (a coupon switch request). Without a
// session the site answers 401: the script then logs in (403 for a refused ID or password) and
// asks again.
(function () {
    // Once per injection: MioScraper resets the flag before it runs the script again.
    if (window.isMainCalled) {
        return;
    }
    window.isMainCalled = true;
    // The local form page (file:) and blank pages have no site to ask.
    if (location.protocol !== "https:" && location.protocol !== "http:") {
        return;
    }

    function request(method, path, body, type) {
        var xhr = new XMLHttpRequest();
        try {
            xhr.open(method, location.protocol + "//" + location.host + path, false);
            if (type) {
                xhr.setRequestHeader("Content-Type", type);
            }
            xhr.send(body);
            return {status: xhr.status, text: xhr.responseText};
        } catch (e) {
            // Status 0: the site could not be reached.
            return {status: 0, text: String(e)};
        }
    }

    function login() {
        return request("POST", "/auth/login/",
            "id=" + encodeURIComponent(miomix.getMioID()) + "&pw=" + encodeURIComponent(miomix.getMioPassword()),
            "application/x-www-form-urlencoded");
    }

    function perform(action) {
        switch (action) {
            case "getCoupon":
                return request("GET", "/service/setup/hdc/couponstatus/coupon.json", null);
            case "getPacket":
                return request("GET", "/service/setup/hdc/couponstatus/packet.json", null);
            case "setCoupon":
                return request("POST", "/service/setup/hdc/onoff/", String(miomix.getArgs()), "application/json");
            default:
                return login();
        }
    }

    var action = String(miomix.getAction());
    var r = perform(action);
    if (r.status === 401) {
        r = login();
        if (r.status === 200) {
            r = perform(action);
        }
    }
    miomix.deliverResult(r.status, r.text);
})();
