/*
 * Parses a CSS file or string with CSSOMParser into a list of CSSStyleSheet objects, following
 * @import rules found in files. Each imported sheet is added before the sheet that imports it.
 * m_sheets and m_loadedFiles persist, so a second call on the same instance adds to the list
 * already returned.
 */
package com.zensara.easyread.book.stylesheet;

import com.steadystate.css.parser.CSSOMParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;

public class StyleSheetParser {
    private List<CSSStyleSheet> m_sheets;
    /**
     * Holds the canonical paths already read, so an import cycle or a repeated import is loaded
     * once.
     */
    private Set<String> m_loadedFiles;
    private String m_rootPath;

    public StyleSheetParser() {
        m_sheets = new ArrayList<CSSStyleSheet>();
        m_loadedFiles = new HashSet<String>();
        m_rootPath = "";
    }

    public List<CSSStyleSheet> parseFile(String fileName) {
        int pos = fileName.lastIndexOf("/");
        // Imports are followed only within this directory; parseFile("book/css/main.css") accepts
        // "book/css/x.css" but not "book/css/../y.css".
        m_rootPath = pos >= 0 ? fileName.substring(0, pos) : "";
        loadCssFile(fileName);
        return m_sheets;
    }

    public List<CSSStyleSheet> parseString(String cssContent) {
        StringReader reader = new StringReader(cssContent);
        // An empty base path means @import rules in strings are not followed.
        loadCssFromReader(reader, "");
        return m_sheets;
    }

    private void loadCssFile(String fileName) {
        String path = "";
        int pos = fileName.lastIndexOf("/");
        if (pos >= 0) {
            path = fileName.substring(0, pos);
        }

        try {
            // The path is recorded before the file is opened, so a file that fails to open still
            // counts as loaded.
            if (!m_loadedFiles.add(new File(fileName).getCanonicalPath())) {
                return;
            }
            Reader r = new FileReader(fileName);
            loadCssFromReader(r, path);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadCssFromReader(Reader reader, String basePath) {
        try {
            CSSOMParser parser = new CSSOMParser();
            InputSource is = new InputSource(reader);
            CSSStyleSheet stylesheet = parser.parseStyleSheet(is, null, null);

            // import from "---.css"
            if (basePath.length() > 0) {
                CSSRuleList rules = stylesheet.getCssRules();
                for (int j = 0; j < rules.getLength(); j++) {
                    CSSRule rule = rules.item(j);
                    if (rule.getType() == CSSRule.IMPORT_RULE) {
                        String importFileName = ((CSSImportRule)rule).getHref();
                        // Hrefs are joined to the importing file's own directory, so nested
                        // imports resolve relative to that file.
                        String importPath = basePath + "/" + importFileName;
                        if (isUnderRoot(importPath)) {
                            loadCssFile(importPath);
                        }
                    }
                }
            }

            m_sheets.add(stylesheet);

            reader.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isUnderRoot(String fileName) {
        try {
            String root = new File(m_rootPath).getCanonicalPath();
            String path = new File(fileName).getCanonicalPath();
            // Appending the separator stops a sibling directory sharing the root's prefix, such as
            // css2 beside css, from passing.
            return path.startsWith(root.endsWith(File.separator) ? root : root + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

}
