package pl.briretro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.DefaultUrlSanitizer;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * A finished answer rendered from its Markdown. Answers and web snippets are data: raw HTML in
 * them is escaped, links keep only web and mail targets, and a tapped link opens outside the app.
 * MainActivity adds it 24 dp high; once the page is laid out it grows to its content and runs
 * onChange.
 */
final class RichMessageView extends WebView {
    private static final Parser PARSER = Parser.builder().build();
    private static final HtmlRenderer RENDERER = HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true)
            .urlSanitizer(new DefaultUrlSanitizer(List.of("http", "https", "mailto"))).build();
    /**
     * The colours and size of MainActivity's message text, on the bubble's own background.
     */
    private static final String STYLE = "<style>body{margin:0;background:transparent;color:#F3F2FC;font:16px/1.5 sans-serif;overflow-wrap:anywhere}"
            + "a{color:#C4B5FD}p,ul,ol,pre,h1,h2,h3{margin:0 0 10px}"
            + "pre{background:#10121C;border-radius:10px;padding:12px;overflow-x:auto}code{font:14px monospace}pre code{white-space:pre}</style>";
    private final Runnable onChange;

    RichMessageView(Context context, String text, Runnable onChange) {
        super(context);
        this.onChange = onChange;
        setBackgroundColor(Color.TRANSPARENT);
        setVerticalScrollBarEnabled(false);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException ignored) {
                    // Nothing on the phone opens this kind of link.
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The content height is known only once the page is ready to draw.
                postVisualStateCallback(0, new VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) { fitContent(); }
                });
            }
        });
        loadDataWithBaseURL(null, html(text), "text/html", "UTF-8", null);
    }

    private static String html(String markdown) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + STYLE + "</head><body>" + RENDERER.render(PARSER.parse(markdown)) + "</body></html>";
    }

    private void fitContent() {
        ViewGroup.LayoutParams params = getLayoutParams();
        int height = Math.round(getContentHeight() * getResources().getDisplayMetrics().density);
        if (params == null || height <= 0 || params.height == height) return;
        params.height = height;
        setLayoutParams(params);
        onChange.run();
    }
}
