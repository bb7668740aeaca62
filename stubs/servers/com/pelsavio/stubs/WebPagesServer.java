// Stand-in for the web pages the app opens in a browser or WebView (the url_* / *_url string settings:
// EULA, privacy, help, FAQ, support, portal, my account, promotion, more tools, buy, forgot password,
// knowledge base ...). Each GET under /web/ answers a plain HTML page that names the page and the
// parameters it was opened with; a path ending in .pdf answers a one-page PDF with the same text.
package com.pelsavio.stubs;

import java.io.IOException;
import java.util.Map;

public class WebPagesServer extends StubHandler {

    public WebPagesServer() {
        super("/web/");
    }

    @Override
    protected void serve(Request r) throws IOException {
        if (!r.method.equals("GET")) {
            notFound(r);
            return;
        }
        String page = r.path.isEmpty() ? "index" : r.path;
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            params.append(e.getKey()).append('=').append(e.getValue()).append("; ");
        }
        if (page.endsWith(".pdf")) {
            String text = ("Stand-in document " + page).replaceAll("[()\\\\]", "");
            String stream = "BT /F1 12 Tf 72 720 Td (" + text + ") Tj ET";
            String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                    + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                    + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>endobj\n"
                    + "4 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\n"
                    + "5 0 obj<</Length " + stream.length() + ">>stream\n" + stream + "\nendstream endobj\n"
                    + "trailer<</Root 1 0 R>>\n%%EOF\n";
            sendText(r, 200, "application/pdf", pdf);
            return;
        }
        sendText(r, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(page)
                + "</title></head><body><h1>" + escape(page) + "</h1><p>" + escape(params.toString())
                + "</p></body></html>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
