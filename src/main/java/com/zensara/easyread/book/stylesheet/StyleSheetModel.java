/*
 * Loads CSS rules and applies them to an element tree. load parses inline CSS strings and CSS
 * files through StyleSheetParser, reusing an optional shared StyleSheetCache, and indexes each
 * style rule by its selectors. setStyleSheet then walks the tree, giving each element a
 * BaseStyleSheet filled from bold tags, matching rules and its style attribute. Matching covers
 * tag, class and id selectors plus chains of parent selectors. Conflicting rules are settled by
 * the order of the element's candidate selectors.
 */
package com.zensara.easyread.book.stylesheet;

import com.zensara.easyread.book.element.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;

public class StyleSheetModel {
    /**
     * Full selector text to its rule. A selector seen again replaces the earlier entry, so the
     * last rule wins and rules are not merged.
     */
    private Map<String, CSSStyleRule> m_styleSheets;
    /**
     * Maps the last simple part of a compound selector to every full selector ending in it; for
     * example, "div p" and "ul > p" are both listed under "p".
     */
    private Map<String, List<String>> m_selectors;
    /**
     * When null, no caching is done and every file is parsed afresh.
     */
    private StyleSheetCache m_styleSheetCache;

    public StyleSheetModel() {
        m_styleSheets = new HashMap<String, CSSStyleRule>();
        m_selectors = new HashMap<String, List<String>>();
        m_styleSheetCache = null;
    }

    public StyleSheetModel(StyleSheetCache cache) {
        m_styleSheets = new HashMap<String, CSSStyleRule>();
        m_selectors = new HashMap<String, List<String>>();

        m_styleSheetCache = cache;
    }

    public void load(List<String> cssContents, List<String> cssHrefs) {
        // Clearing first makes load replace the previous rules. Strings load before files, so on a
        // selector clash the file rule overwrites the string rule.
        unload();

        for (int i = 0; i < cssContents.size(); i++) {
            loadCssString(cssContents.get(i));
        }

        for (int i = 0; i < cssHrefs.size(); i++) {
            loadCssFile(cssHrefs.get(i));
        }
    }

    private void loadCssString(String content) {
        StyleSheetParser parser = new StyleSheetParser();
        List<CSSStyleSheet> stylesheets = parser.parseString(content);
        loadCssFromList(stylesheets);
    }

    private void loadCssFile(String fileName) {
        List<CSSStyleSheet> stylesheets = null;
        if (m_styleSheetCache != null) {
            stylesheets = m_styleSheetCache.getCache(fileName);
        }

        // On a miss, the file and its imports are parsed and the list is stored, so models sharing
        // the cache reuse the same CSSStyleSheet objects.
        if (stylesheets == null) {
            StyleSheetParser parser = new StyleSheetParser();
            stylesheets = parser.parseFile(fileName);

            if (m_styleSheetCache != null) {
                m_styleSheetCache.addCache(fileName, stylesheets);
            }
        }

        loadCssFromList(stylesheets);
    }

    private void loadCssFromList(List<CSSStyleSheet> stylesheets) {
        if (stylesheets == null) {
            return;
        }

        for (int i = 0; i < stylesheets.size(); i++) {
            CSSStyleSheet stylesheet = stylesheets.get(i);
            CSSRuleList rules = stylesheet.getCssRules();
            for (int j = 0; j < rules.getLength(); j++) {
                CSSRule rule = rules.item(j);
                // Only plain style rules are kept; rules of other types, including anything nested
                // inside @media, are skipped.
                if (rule.getType() == CSSRule.STYLE_RULE) {
                    saveRule(rule);
                }
            }
        }
    }


    private void saveRule(CSSRule rule) {
        CSSStyleRule styleRule = (CSSStyleRule)rule;
        // A group such as "h1, p.note" is stored once per selector; empty pieces from stray commas
        // are dropped.
        String[] values = styleRule.getSelectorText().split(",");
        for (int i = 0; i < values.length; i++) {
            String selector = values[i].trim();
            if (selector.length() > 0) {
                m_styleSheets.put(selector, styleRule);

                // Space and '>' are treated alike, so "div > p" splits into "div", "", "", "p".
                // Only selectors with several parts and a non-empty last part are indexed.
                String[] subValues = selector.split("[ >]");
                if (subValues.length > 1 && subValues[subValues.length-1].length() > 0) {
                    String subSelector = subValues[subValues.length-1];
                    List<String> value = m_selectors.get(subSelector);
                    if (value == null) {
                        value = new ArrayList<String>();
                        value.add(selector);
                        m_selectors.put(subSelector, value);
                    }
                    else {
                        value.add(selector);
                    }
                }
            }
        }
    }

    public void unload() {
        m_styleSheets.clear();
        m_selectors.clear();
    }

    public void setStyleSheet(Element e) {
        // Children are styled before their parent; children tagged "text", in any case, are not
        // visited.
        for (int i = 0; i < e.childCount(); i++) {
            Element child = e.child(i);
            if (child.tag().compareToIgnoreCase("text") != 0) {
                setStyleSheet(child);
            }
        }

        loadStyleSheetFromElementAttribute(e);
        // Stylesheet rules are applied after the bold default, and the inline style is applied
        // again afterwards so an inline property overrides a rule property of the same name.
        loadStyleFromCache(e);
        String attrStyle = e.attribute("style");
        if (attrStyle.length() > 0) {
            // This works because BaseStyleSheet.setAttribute overwrites the rule's value for the
            // same name.
            parseStyleFromString(getElementStyleSheet(e), attrStyle);
        }
    }

    private void loadStyleSheetFromElementAttribute(Element e) {
        // "style" attribute
        String attrStyle = e.attribute("style");
        // A sheet is created here only for bold tags or a non-empty style attribute.
        if (attrStyle.length() > 0 || isBoldTag(e.tag())) {
            StyleSheet baseStyleSheet = getElementStyleSheet(e);

            if (isBoldTag(e.tag())) {
                baseStyleSheet.setAttribute("font-weight", "bold");
            }

            if (attrStyle.length() > 0) {
                parseStyleFromString(baseStyleSheet, attrStyle);
            }
        }
    }

    private StyleSheet getElementStyleSheet(Element e) {
        // The element must return a non-null sheet. Any sheet reporting isEmpty is replaced by a
        // new BaseStyleSheet with no parent link; this covers a BaseStyleSheet with no attributes
        // yet.
        StyleSheet styleSheet = e.styleSheet();
        if (styleSheet.isEmpty()) {
            styleSheet = new BaseStyleSheet();
            e.setStyleSheet(styleSheet);
        }
        return styleSheet;
    }

    private boolean isBoldTag(String tag) {
        return (tag.compareToIgnoreCase("strong") == 0
                || tag.compareToIgnoreCase("b") == 0);
    }

    private void parseStyleFromString(StyleSheet styleSheet, String styleValue) {
        // Turns "color: red; margin: 1em" into trimmed name/value pairs. A piece without exactly
        // one colon, such as one containing url(a:b) or an empty piece, is dropped.
        String[] values = styleValue.split(";");
        for (int i = 0; i < values.length; i++) {
            String[] pair = values[i].split(":");
            if (pair.length == 2) {
                styleSheet.setAttribute(pair[0].trim(), pair[1].trim());
            }
        }
    }

    private void loadStyleFromCache(Element e) {
        // Declarations arrive in candidate order and each property overwrites the previous one. So
        // for <p class="a" id="x">, "*#x" beats "*.a", which beats "p.a", which beats "p".
        List<CSSStyleDeclaration> decls = getCss(e);
        if (decls.size() > 0) {
            StyleSheet styleSheet = getElementStyleSheet(e);

            for (int i = 0; i < decls.size(); i++) {
                CSSStyleDeclaration decl = decls.get(i);

                for (int k = 0; k < decl.getLength(); k++) {
                    String name = decl.item(k);
                    String value = decl.getPropertyValue(name);
                    styleSheet.setAttribute(name, value);
                }
            }

        }

    }

    private List<CSSStyleDeclaration> getCss(Element e) {
        List<CSSStyleDeclaration> declarations = new ArrayList<CSSStyleDeclaration>();
        List<String> selectors = getSelectors(e);
        for (int i = 0; i < selectors.size(); i++) {
            String selector = selectors.get(i);
            // The exact lookup is case-sensitive. Compound selectors ending in a candidate are
            // tried only when it has no exact rule, and the first whose parents match is used.
            CSSStyleRule styleRule = m_styleSheets.get(selector);
            if (styleRule != null) {
                declarations.add(styleRule.getStyle());
            }
            else {
                List<String> fullSelectors = m_selectors.get(selector);
                if (fullSelectors != null) {
                    for (int k = 0; k < fullSelectors.size(); k++) {
                        if (matchFullSelector(e, fullSelectors.get(k))) {
                            CSSStyleRule styleRule1 = m_styleSheets.get(fullSelectors.get(k));
                            if (styleRule1 != null) {
                                declarations.add(styleRule1.getStyle());
                                break;
                            }
                        }
                    }
                }
            }
        }

        return declarations;
    }

    private boolean matchFullSelector(Element e, String fullSelector) {
        boolean result = true;
        Element parent = e.parent();

        String[] subValues = fullSelector.split("[ >]");
        // Parts are checked right to left, skipping the element's own last part and empty parts,
        // each against the next parent up. For "div p", a p inside a span inside a div fails,
        // because the span is tested against "div".
        for (int i = subValues.length - 2; i >= 0; i--) {
            String parentSelector = subValues[i];
            if (parentSelector.length() > 0) {
                if (parent == null || !matchSelector(parent, parentSelector)) {
                    result = false;
                    break;
                }

                parent = parent.parent();
            }
        }

        return result;
    }

    private boolean matchSelector(Element e, String selector) {
        boolean match = false;

        // The comparison is case-insensitive, unlike the exact lookup in getCss.
        List<String> selectors = getSelectors(e);
        for (int j = 0; j < selectors.size(); j++) {
            if (selectors.get(j).compareToIgnoreCase(selector) == 0) {
                match = true;
                break;
            }
        }

        return match;
    }

    private List<String> getSelectors(Element e) {
        List<String> selectors = new ArrayList<String>();

        // Classes are split on single spaces. Tag p with class "a b" gives p, p.a, *.a, p.b, *.b,
        // and an id adds only "*#id".
        String selector = e.tag();
        selectors.add(selector);

        String tagClass = e.attribute("class");
        if (tagClass.length() > 0) {
            String[] subClasses = tagClass.split(" ");
            for (int i = 0; i < subClasses.length; i++) {
                selector = e.tag() + "." + subClasses[i];
                selectors.add(selector);

                selector = "*." + subClasses[i];
                selectors.add(selector);
            }
        }

        String tagId = e.attribute("id");
        if (tagId.length() > 0) {
            selectors.add("*#" + tagId);
        }

        return selectors;
    }

    public Margin getBodyMargin() {
        // Always a fresh zero margin, independent of loaded rules; getBodyPadding likewise.
        return new Margin();
    }

    public Padding getBodyPadding() {
        return new Padding();
    }

}
