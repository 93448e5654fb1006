package com.zensara.easyread.book.model.txt;

import com.zensara.easyread.book.element.Container;
import com.zensara.easyread.book.element.Element;
import com.zensara.easyread.book.element.Text;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Parses a plain text file into a "body" holding one "p" with its text for each non-empty line.
 * Ids count from 1 in file order, so they are the same on every parse.
 */
public class TxtParser {
    private Container m_rootElement;

    public boolean parse(String filePath) {
        // The body takes id 1, then each line takes two ids: the p, then its text.
        int id = 1;
        m_rootElement = new Container(id++, "body");
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Whitespace-only lines make no paragraph; any other line keeps its own spaces.
                if (line.trim().length() == 0)
                    continue;
                Container p = new Container(id++, "p");
                Text text = new Text(id++);
                text.setText(line);
                p.addChild(text);
                m_rootElement.addChild(p);
            }
            return true;
        } catch (IOException e) {
            // On a read failure the body keeps the paragraphs read so far.
            return false;
        }
    }

    public Element elements() {
        return m_rootElement;
    }
}
