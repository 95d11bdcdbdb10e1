// Stand-in for the download widget script that the site serves and Task fetches at start; the site
// can't be reached here. It defines Y2mateWidget.Y2mate, whose initBtn() puts a Download button on
// the page that opens the site with the page's address. Serve it with
// python3 -m http.server --bind 127.0.0.1 8000 --directory stubs  (see README.md).
var Y2mateWidget = {
    Y2mate: function () {
        this.site = "https://y2mate.video";
    }
};
Y2mateWidget.Y2mate.prototype.initBtn = function () {
    var button = document.createElement("a");
    button.textContent = "Download";
    button.href = this.site + "/?url=" + encodeURIComponent(location.href);
    button.style.cssText = "position:fixed;right:16px;bottom:16px;z-index:2147483647;padding:12px 20px;"
        + "border-radius:24px;background:#2196F3;color:#fff;font:bold 16px sans-serif;text-decoration:none;";
    document.body.appendChild(button);
};
