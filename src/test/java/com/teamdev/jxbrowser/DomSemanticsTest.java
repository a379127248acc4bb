/*
 * Pins down behaviours of the browser's DOM that the pages depend on, against one page loaded once
 * for the whole class. The @BeforeAll method starts the engine, writes the page to a temporary
 * file and waits for its document. The tests then share root and doc, and the engine is closed
 * after all of them. The static load helper is also used by BrowserViewUseTest.
 * createdElementsComeBackTyped appends nodes to the shared page, so its changes remain for any
 * test that runs after it.
 */
package com.teamdev.jxbrowser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DOM rules the pages rely on. */
class DomSemanticsTest {
    /**
     * r1 carries two classes and a fileFormat attribute and nests a button two levels down, while
     * r2 has only the class row. The select has no option marked selected.
     */
    private static final String PAGE = "<html><body><div class='container-fluid'>"
            + "<div id='r1' class='row unit' fileFormat='S37'><div id='inner'><button id='b'>Go</button></div></div>"
            + "<div id='r2' class='row'><label id='l'>x</label></div></div>"
            + "<select id='s'><option value='a'>A</option><option value='b'>B</option></select></body></html>";
    @TempDir
    static Path dir;
    static Engine engine;
    static Element root;
    static Document doc;

    @BeforeAll
    static void load() throws Exception {
        engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED).build());
        doc = load(engine.newBrowser(), dir, PAGE);
        root = doc.documentElement().orElseThrow();
    }

    @AfterAll
    static void close() {
        engine.close();
    }

    /** Loads the page through a path written with Windows separators, as the pages pass it. */
    static Document load(Browser browser, Path dir, String html) throws Exception {
        // Each call overwrites index.html in the given directory, so a second load into the same
        // directory replaces the earlier page.
        Path file = dir.resolve("index.html");
        Files.writeString(file, html);
        CompletableFuture<Document> loaded = new CompletableFuture<>();
        // The listener is registered before loadUrl so the finish event cannot be missed. complete
        // ignores later calls, so only the first finished frame's document is returned.
        browser.navigation().on(FrameDocumentLoadFinished.class, e -> loaded.complete(e.frame().document().get()));
        // Every forward slash becomes a backslash, so /tmp/x/index.html is passed as
        // \tmp\x\index.html, and the load must still finish.
        browser.navigation().loadUrl(file.toString().replace('/', '\\'));
        // A page that never finishes loading fails here with TimeoutException after 10 seconds.
        return loaded.get(10, TimeUnit.SECONDS);
    }

    @Test
    void classLookupNeedsEveryListedClass() {
        // A space-separated class list matches only elements carrying every listed class, so r1
        // matches and r2, which has only row, does not. The reversed list unit row finds the same
        // element, so the order of the listed classes does not matter.
        List<Element> rows = root.findElementsByClassName("row unit");
        assertEquals(1, rows.size());
        assertEquals("r1", rows.get(0).attributeValue("id"));
        assertEquals(2, root.findElementsByClassName("row").size());
        assertEquals(rows.get(0), root.findElementByClassName("unit row").orElseThrow());
    }

    @Test
    void missingAttributeReadsEmptyAndNamesIgnoreCase() {
        Element r2 = root.findElementById("r2").orElseThrow();
        // An absent attribute reads as the empty string, not null. HTML parsing lowercases
        // attribute names, so finding S37 under fileFormat shows that the lookup ignores case.
        assertEquals("", r2.attributeValue("fileFormat"));
        assertEquals("S37", root.findElementById("r1").orElseThrow().attributeValue("fileFormat"));
    }

    @Test
    void removingANestedNodeIsRefusedWithoutThrowing() {
        Element container = root.findElementByClassName("container-fluid").orElseThrow();
        Element inner = root.findElementById("inner").orElseThrow();
        // inner is a grandchild of the container, not a child. removeChild returns false and
        // leaves it in place instead of throwing.
        assertFalse(container.removeChild(inner));
        assertTrue(root.findElementById("inner").isPresent());
    }

    @Test
    void xPathIsMadeOfTagNames() {
        // The [1] marks r1 as the first of the container's two div children. Steps whose element
        // has no sibling with the same tag carry no index.
        assertEquals("/html/body/div/div[1]/div/button", root.findElementById("b").orElseThrow().xPath());
        assertTrue(root.findElementById("l").orElseThrow().xPath().endsWith("/label"));
    }

    @Test
    void createdElementsComeBackTyped() {
        // The created input can only be found by id after it is appended into the tree.
        Element input = doc.createElement("input");
        input.putAttribute("id", "made");
        root.findElementById("r2").orElseThrow().appendChild(input);
        assertInstanceOf(InputElement.class, root.findElementById("made").orElseThrow());
        SelectElement select = (SelectElement) root.findElementById("s").orElseThrow();
        // When no option is marked, the first one reads as selected.
        assertTrue(select.options().get(0).isSelected(), "first option is selected when none is marked");
        OptionElement opt = (OptionElement) doc.createElement("option");
        select.appendChild(opt);
        // Selecting the appended third option (index 2) unselects the first, because the select
        // keeps a single selection.
        opt.select();
        assertFalse(select.options().get(0).isSelected());
        assertTrue(select.options().get(2).isSelected());
    }

    @Test
    void aMissingPageStillFinishesLoadingWithAnErrorText() throws Exception {
        // A fresh browser is used so the shared page stays loaded for the other tests.
        Browser browser = engine.newBrowser();
        CompletableFuture<Document> loaded = new CompletableFuture<>();
        browser.navigation().on(FrameDocumentLoadFinished.class, e -> loaded.complete(e.frame().document().get()));
        // No file is written for missing.html. The load still raises the finish event, and the
        // resulting error page has a p whose text starts with Cannot load.
        browser.navigation().loadUrl(dir.resolve("missing.html").toString());
        Element html = loaded.get(10, TimeUnit.SECONDS).documentElement().orElseThrow();
        assertTrue(html.findElementByTagName("p").orElseThrow().textContent().startsWith("Cannot load"));
    }
}
