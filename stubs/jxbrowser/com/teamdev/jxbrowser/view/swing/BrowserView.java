// Stands in for the browser engine's Swing view: shows the page plainly as text, images and Swing controls.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.Page;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.event.KeyPressed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.jsoup.nodes.TextNode;

/**
 * Each block element (div, p, li, tr, ...) starts a row; text, links, buttons, inputs, selects and images flow in it.
 * Hidden elements (hidden, display:none, class d-none) are left out; disabled ones are shown disabled. Controls
 * change the DOM and fire the DOM events on the browser's event thread. Any DOM change redraws the view.
 */
public final class BrowserView extends JPanel {
    private static final Logger LOG = Logger.getLogger("jxbrowser");
    private static final Set<String> BLOCKS = Set.of("html", "body", "div", "p", "h1", "h2", "h3", "h4", "h5", "h6",
            "ul", "ol", "li", "table", "thead", "tbody", "tr", "form", "section", "header", "footer", "nav", "main",
            "article", "aside", "fieldset", "legend", "dl", "dt", "dd", "pre", "blockquote", "center");
    /**
     * These elements are dropped with everything inside them, so unlike the real JxBrowser view no
     * script ever runs and no style sheet or title takes effect; option elements appear only
     * through their select.
     */
    private static final Set<String> SKIPPED = Set.of("head", "script", "style", "template", "noscript", "meta",
            "link", "title", "option");
    private final Browser browser;
    private final JPanel content = new JPanel();
    private final JScrollPane scroll = new JScrollPane(content);
    private final AtomicBoolean pending = new AtomicBoolean();
    private final DragAndDrop dragAndDrop = new DragAndDrop();
    private final Map<org.jsoup.nodes.Node, JComponent> controls = new IdentityHashMap<>();
    private final List<JComboBox<?>> combos = new ArrayList<>();
    /** Text controls typed in since their last CHANGE; kept across redraws of the same page. */
    private final Set<org.jsoup.nodes.Node> typed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, Icon> images = new HashMap<>();
    private Page shown;

    private BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Color.WHITE);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);
        browser.onChange(this::schedule);
        schedule();
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    public DragAndDrop dragAndDrop() {
        return dragAndDrop;
    }

    /** Dragging content in or out of the view; the stand-in has none to switch off. */
    public static final class DragAndDrop {
        public void disable() {
        }
    }

    /** Coalesces redraws: one pending redraw on the Swing thread at a time. */
    private void schedule() {
        if (pending.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(this::refresh);
        }
    }

    private void refresh() {
        if (combos.stream().anyMatch(JComboBox::isPopupVisible)) {
            Timer later = new Timer(300, e -> refresh());
            later.setRepeats(false);
            later.start();
            return;
        }
        pending.set(false);
        Page page = browser.mainFrame().map(Frame::page).orElse(null);
        Point position = page == shown ? scroll.getViewport().getViewPosition() : new Point();
        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        org.jsoup.nodes.Node focusedNode = null;
        for (Map.Entry<org.jsoup.nodes.Node, JComponent> c : controls.entrySet()) {
            if (c.getValue() == focused) {
                focusedNode = c.getKey();
            }
        }
        int caret = focused instanceof JTextComponent t ? t.getCaretPosition() : 0;
        content.removeAll();
        controls.clear();
        combos.clear();
        if (page != shown) {
            typed.clear();
        }
        shown = page;
        if (page != null) {
            synchronized (page) {
                new Renderer(page).children(page.jsoup().body());
            }
        }
        content.add(Box.createVerticalGlue());
        content.revalidate();
        content.repaint();
        scroll.validate();
        scroll.getViewport().setViewPosition(position);
        JComponent again = focusedNode == null ? null : controls.get(focusedNode);
        if (again != null) {
            again.requestFocusInWindow();
            if (again instanceof JTextComponent t) {
                t.setCaretPosition(Math.min(caret, t.getDocument().getLength()));
            }
        }
    }

    /** Walks the DOM under the page lock and adds rows of components to the content panel. */
    private final class Renderer {
        private final Page page;
        /**
         * Zoom here only scales fonts, the width of wrapped text and images (100 percent gives
         * 1.0, 150 percent gives 1.5), whereas the real JxBrowser view zooms the whole rendered
         * page.
         */
        private final float scale = (float) (browser.zoom().level().value() / 100);
        private final Map<String, ButtonGroup> radios = new HashMap<>();
        private Font font = UIManager.getFont("Label.font").deriveFont(UIManager.getFont("Label.font").getSize2D() * scale);
        private JPanel row;

        Renderer(Page page) {
            this.page = page;
        }

        void children(org.jsoup.nodes.Element e) {
            if (e != null) {
                e.childNodes().forEach(this::node);
            }
        }

        void node(org.jsoup.nodes.Node n) {
            if (n instanceof TextNode t && n.parent() instanceof org.jsoup.nodes.Element p && p.normalName().equals("pre")) {
                for (String line : t.getWholeText().split("\n")) {
                    row = null;
                    add(new JLabel(line.isEmpty() ? " " : line));
                }
                row = null;
                return;
            }
            if (n instanceof TextNode t) {
                String text = t.text().replaceAll("\\s+", " ");
                if (!text.isBlank()) {
                    // Text wraps only when it is over 90 characters, at 500 pixels times the zoom
                    // (750 at 150 percent); shorter text stays on one line however narrow the view
                    // is.
                    add(text.length() > 90 ? new JLabel("<html><body style='width:" + (int) (500 * scale) + "px'>"
                            + text.replace("&", "&amp;").replace("<", "&lt;") + "</body></html>") : new JLabel(text));
                }
                return;
            }
            if (!(n instanceof org.jsoup.nodes.Element e) || SKIPPED.contains(e.normalName()) || hidden(e)) {
                return;
            }
            String tag = e.normalName();
            switch (tag) {
                case "br" -> row = null;
                case "hr" -> {
                    row = null;
                    JSeparator line = new JSeparator();
                    line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 4));
                    line.setAlignmentX(LEFT_ALIGNMENT);
                    content.add(line);
                }
                case "button", "a" -> add(button(e));
                case "input" -> add(input(e));
                case "select" -> add(select(e));
                case "textarea" -> add(text(e, new JTextArea(e.wholeText(), 4, 40), false));
                case "img" -> add(image(e));
                default -> {
                    if (isClickable(e)) {
                        add(button(e));
                        return;
                    }
                    boolean block = BLOCKS.contains(tag);
                    Font outer = font;
                    // Only these tags change the font: bold, with headings enlarged (h1 gives 1.6
                    // - 0.1 = 1.5 times, h6 gives 1.0 times). Unlike the real view, no CSS font,
                    // colour or size rule is applied.
                    if (tag.matches("h[1-6]|b|strong|th|legend")) {
                        float grow = tag.matches("h[1-6]") ? 1.6f - 0.1f * (tag.charAt(1) - '0') : 1f;
                        font = font.deriveFont(Font.BOLD, font.getSize2D() * grow);
                    }
                    if (block) {
                        row = null;
                    }
                    children(e);
                    if (block) {
                        row = null;
                    }
                    font = outer;
                }
            }
        }

        private void add(JComponent c) {
            if (c == null) {
                return;
            }
            c.setFont(font);
            if (row == null) {
                row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2)) {
                    @Override
                    public Dimension getMaximumSize() {
                        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
                    }
                };
                row.setOpaque(false);
                row.setAlignmentX(LEFT_ALIGNMENT);
                content.add(row);
            }
            row.add(c);
        }

        /** An element with a click listener and no control inside is shown as one button. */
        private boolean isClickable(org.jsoup.nodes.Element e) {
            return (page.hasListener(e, EventType.CLICK) || page.hasListener(e, EventType.MOUSE_UP))
                    && e.select("button, a, input, select, textarea").isEmpty();
        }

        private JComponent button(org.jsoup.nodes.Element e) {
            String text = e.text().trim();
            for (String name : new String[] {"value", "title", "aria-label", "alt", "id"}) {
                text = text.isEmpty() ? e.attr(name).trim() : text;
            }
            org.jsoup.nodes.Element img = e.normalName().equals("img") ? e : e.selectFirst("img");
            Icon icon = img == null ? null : icon(img);
            JButton b = new JButton(text.isEmpty() && icon == null ? "\u2026" : text, icon);
            if (e.normalName().equals("a")) {
                b.setBorderPainted(false);
                b.setContentAreaFilled(false);
                b.setForeground(Color.BLUE.darker());
            }
            // A link's href is not followed here, unlike the real view. A click only dispatches
            // MOUSE_UP and then CLICK, with no mouse-down event before them.
            b.addActionListener(a -> page.dispatch(e, EventType.MOUSE_UP, EventType.CLICK));
            return control(e, b);
        }

        private JComponent input(org.jsoup.nodes.Element e) {
            String type = e.attr("type").toLowerCase();
            switch (type) {
                case "hidden":
                    return null;
                // Submit and reset buttons here only dispatch the click events of a button. No
                // form is submitted or reset, as the real engine would do.
                case "button", "submit", "reset", "file", "image":
                    return button(e);
                case "checkbox", "radio":
                    AbstractButton box = type.equals("radio") ? new JRadioButton() : new JCheckBox();
                    box.setOpaque(false);
                    box.setSelected(e.hasAttr("checked"));
                    if (type.equals("radio") && !e.attr("name").isEmpty()) {
                        radios.computeIfAbsent(e.attr("name"), k -> new ButtonGroup()).add(box);
                    }
                    InputElement input = (InputElement) page.wrap(e);
                    box.addActionListener(a -> {
                        if (box.isSelected()) {
                            input.check();
                        } else {
                            input.uncheck();
                        }
                        page.dispatch(e, EventType.CLICK, EventType.INPUT, EventType.CHANGE);
                    });
                    return control(e, box);
                case "range":
                    return range(e);
                default:
                    int columns = e.attr("size").matches("\\d{1,3}") ? Integer.parseInt(e.attr("size")) : 20;
                    JTextField field = type.equals("password") ? new JPasswordField(e.attr("value"), columns)
                            : new JTextField(e.attr("value"), columns);
                    return text(e, field, true);
            }
        }

        /**
         * Dragging sets the value and the text of each output for it (what a page's script does) and fires INPUT;
         * letting go fires MOUSE_UP and CHANGE and redraws.
         */
        private JComponent range(org.jsoup.nodes.Element e) {
            int min = number(e, "min", 0);
            int max = number(e, "max", 100);
            JSlider slider = new JSlider(min, max, number(e, "value", (min + max) / 2));
            slider.setOpaque(false);
            slider.addChangeListener(c -> {
                synchronized (page) {
                    e.attr("value", String.valueOf(slider.getValue()));
                    page.jsoup().getElementsByAttributeValue("for", e.id()).forEach(o -> o.text(e.attr("value")));
                }
                page.dispatch(e, EventType.INPUT);
                if (!slider.getValueIsAdjusting()) {
                    page.dispatch(e, EventType.MOUSE_UP, EventType.CHANGE);
                    page.changed();
                }
            });
            return control(e, slider);
        }

        private int number(org.jsoup.nodes.Element e, String name, int otherwise) {
            return e.attr(name).matches("-?\\d+") ? Integer.parseInt(e.attr(name)) : otherwise;
        }

        /**
         * Typing sets the value without a redraw and fires INPUT; Enter (unless a PressKeyCallback suppresses it)
         * and leaving the field fire CHANGE after typing; releasing a key fires KEY_UP.
         */
        private JComponent text(org.jsoup.nodes.Element e, JTextComponent field, boolean input) {
            field.setEditable(!e.hasAttr("readonly"));
            Runnable commit = () -> {
                if (typed.remove(e)) {
                    page.dispatch(e, EventType.CHANGE);
                }
            };
            field.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent ev) {
                    changedUpdate(ev);
                }

                @Override
                public void removeUpdate(DocumentEvent ev) {
                    changedUpdate(ev);
                }

                @Override
                public void changedUpdate(DocumentEvent ev) {
                    synchronized (page) {
                        if (input) {
                            e.attr("value", field.getText());
                        } else {
                            e.text(field.getText());
                        }
                    }
                    typed.add(e);
                    page.dispatch(e, EventType.INPUT);
                }
            });
            field.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent k) {
                    boolean enter = k.getKeyCode() == KeyEvent.VK_ENTER;
                    KeyPressed pressed = new KeyPressed(enter ? KeyCode.KEY_CODE_RETURN : KeyCode.KEY_CODE_UNKNOWN);
                    // Only key presses in text fields reach PressKeyCallback here, and every key
                    // other than Enter is reported as KEY_CODE_UNKNOWN. The real engine passes
                    // each key press in the view with its own key code.
                    boolean suppressed = browser.callback(PressKeyCallback.class)
                            .map(cb -> cb.on(() -> pressed).isSuppressed()).orElse(false);
                    if (suppressed) {
                        k.consume();
                    } else if (enter && input) {
                        commit.run();
                    }
                }

                @Override
                public void keyReleased(KeyEvent k) {
                    page.dispatch(e, EventType.KEY_UP);
                }
            });
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent f) {
                    if (field.isDisplayable()) {
                        commit.run();
                    }
                }
            });
            return control(e, field);
        }

        /** Choosing an option selects it in the DOM and fires INPUT and CHANGE. */
        private JComponent select(org.jsoup.nodes.Element e) {
            List<org.jsoup.nodes.Element> options = e.select("option");
            JComboBox<String> box = new JComboBox<>();
            int selected = 0;
            for (int i = 0; i < options.size(); i++) {
                box.addItem(options.get(i).text());
                selected = options.get(i).hasAttr("selected") && selected == 0 ? i : selected;
            }
            if (!options.isEmpty()) {
                box.setSelectedIndex(selected);
            }
            int[] last = {selected};
            box.addActionListener(a -> {
                int i = box.getSelectedIndex();
                if (i >= 0 && i != last[0]) {
                    last[0] = i;
                    ((OptionElement) page.wrap(options.get(i))).select();
                    page.dispatch(e, EventType.INPUT, EventType.CHANGE);
                }
            });
            combos.add(box);
            return control(e, box);
        }

        private JComponent image(org.jsoup.nodes.Element e) {
            Icon icon = icon(e);
            String alt = e.attr("alt").trim();
            return icon != null ? new JLabel(icon) : alt.isEmpty() ? null : new JLabel(alt);
        }

        /** The image of src (a data: URL, an absolute path, or a path relative to the page), scaled by the zoom. */
        private Icon icon(org.jsoup.nodes.Element img) {
            String src = img.attr("src").trim();
            if (src.isEmpty()) {
                return null;
            }
            try {
                String s = src.replace('\\', '/');
                File file = src.startsWith("data:") ? null : new File(s).isAbsolute() ? new File(s)
                        : Paths.get(URI.create(page.jsoup().location()).resolve(s.replace(" ", "%20"))).toFile();
                String key = (file == null ? src.hashCode() + ":" + src.length()
                        : file + ":" + file.lastModified() + ":" + file.length()) + ":" + scale;
                if (!images.containsKey(key)) {
                    BufferedImage image = file == null ? ImageIO.read(new ByteArrayInputStream(
                            Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1))))
                            : file.isFile() ? ImageIO.read(file) : null;
                    // Width and height attributes are ignored. An image wider than 900 pixels is
                    // shrunk to that width before zoom, so 1800x600 at 100 percent becomes
                    // 900x300.
                    double f = image == null ? 0 : scale * Math.min(1, 900.0 / image.getWidth());
                    if (images.size() > 64) {
                        images.clear();
                    }
                    images.put(key, image == null ? null : new ImageIcon(image.getScaledInstance(
                            Math.max(1, (int) (image.getWidth() * f)), Math.max(1, (int) (image.getHeight() * f)),
                            Image.SCALE_SMOOTH)));
                }
                return images.get(key);
            } catch (Exception ex) {
                LOG.debug("Cannot show image " + src + ": " + ex);
                return null;
            }
        }

        private JComponent control(org.jsoup.nodes.Element e, JComponent c) {
            c.setEnabled(!e.hasAttr("disabled"));
            controls.put(e, c);
            return c;
        }
    }

    /** Left out: attribute hidden, style display:none, class d-none. */
    private static boolean hidden(org.jsoup.nodes.Element e) {
        // Only these three forms hide an element. Unlike the real view, other CSS, such as
        // visibility:hidden or rules from style sheets and classes, has no effect here.
        return e.hasAttr("hidden") || e.hasClass("d-none")
                || e.attr("style").toLowerCase().replaceAll("\\s", "").matches("(.*;)?display:none.*");
    }
}
