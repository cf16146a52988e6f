// Stands in for a browser with the Java plug-in: HtmlUnit opens the page as Internet Explorer with
// applets enabled, starts each <applet> of the page as the plug-in does, then prints the URL and the
// text of the page that the window shows at the end.
// HtmlUnit closes an applet's own class loader once start() returns, where the plug-in keeps it open
// for the page's later calls; so the applet classes come from this JVM's class path, which, started with
// --limit-modules, links them to HtmlUnit's netscape.javascript.JSObject, handed the page's window here.
import java.io.File;

import com.gargoylesoftware.htmlunit.AppletConfirmHandler;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.HtmlApplet;
import com.gargoylesoftware.htmlunit.html.HtmlObject;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.host.Window;

import netscape.javascript.JSObject;

/**
 * Opens a page with the applet confirm handler installed, starts every applet on it, and returns
 * the page the window shows once they have run.
 */
public class Browser {

    public static Page open(String file) throws Exception {
        WebClient client = new WebClient(BrowserVersion.INTERNET_EXPLORER);
        client.getOptions().setAppletEnabled(true);
        client.setAppletConfirmHandler(new AppletConfirmHandler() {
            @Override
            public boolean confirm(HtmlApplet applet) {
                // Runs before the applet starts, so the applet's JSObject calls reach this page's
                // window.
                JSObject.setWindow((Window) applet.getPage().getEnclosingWindow().getScriptableObject());
                return true;
            }

            @Override
            public boolean confirm(HtmlObject object) {
                return true;
            }
        });
        HtmlPage page = client.getPage(new File(file).toURI().toURL());
        // getApplet starts the applet, so applets run in document order.
        for (DomElement applet : page.getElementsByTagName("applet")) {
            ((HtmlApplet) applet).getApplet();
        }
        // Returns the window's current page, which may not be the page loaded above.
        return client.getCurrentWindow().getEnclosedPage();
    }

    public static void main(String[] args) throws Exception {
        Page shown = open(args[0]);
        System.out.println(shown.getUrl());
        if (shown instanceof HtmlPage) {
            System.out.println(((HtmlPage) shown).asNormalizedText());
        }
        // Ends the JVM even if threads started by the applets or HtmlUnit are still running.
        System.exit(0);
    }
}
