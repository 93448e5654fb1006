/*
 * Lists the href of every @import rule in a CSS file, in file order, without resolving or
 * following them. getImportCssFromFile opens the file and hands the reader to
 * getImportCssFromReader, which parses it with CSSOMParser and closes it.
 */
package com.zensara.easyread.book.stylesheet;

import com.steadystate.css.parser.CSSOMParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;

public class CssParserUtil {

    public static List<String> getImportCssFromFile(String fileName) {
        // Stays null when the file cannot be opened, so callers must handle null here even though
        // the reader path returns a list.
        List<String> importFiles = null;
        try {
            Reader r = new FileReader(fileName);
            importFiles = getImportCssFromReader(r);

        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return importFiles;
    }

    private static List<String> getImportCssFromReader(Reader reader) {
        List<String> importFiles = new ArrayList<String>();

        try {
            CSSOMParser parser = new CSSOMParser();
            InputSource is = new InputSource(reader);
            // Hrefs are collected only after parsing succeeds, so a parse IOException leads to an
            // empty list.
            CSSStyleSheet stylesheet = parser.parseStyleSheet(is, null, null);

            CSSRuleList rules = stylesheet.getCssRules();
            for (int j = 0; j < rules.getLength(); j++) {
                CSSRule rule = rules.item(j);
                if (rule.getType() == CSSRule.IMPORT_RULE) {
                    importFiles.add(((CSSImportRule) rule).getHref());
                }
            }

            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return importFiles;
    }

}
