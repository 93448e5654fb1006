/*
 * Collects selections and tests whether a word or position falls within any of them.
 */
package com.zensara.easyread.core.text;

import java.util.ArrayList;
import java.util.List;

public class TextSelections {
    private List<TextSelection> m_selections = new ArrayList<TextSelection>();

    public void addSelection(TextSelection selection) {
        m_selections.add(selection);
    }

    public boolean hasSelection() {
        return m_selections.size() > 0;
    }

    public void clear() {
        m_selections.clear();
    }

    public boolean inSelection(TextWord word) {
        TextPosition position = new TextPosition(word);
        return inSelection(position);
    }

    /**
     * A position matches when it equals an endpoint, length included, or starts strictly between
     * them. Selections starting in another array are skipped, and a selection ending in another
     * array matches only its start.
     */
    public boolean inSelection(TextPosition position) {
        boolean result = false;
        for (int i = 0; i < m_selections.size(); i++){
            TextSelection selection = m_selections.get(i);
            if (position.inSameParagraph(selection.m_from)){
                if (position.equals(selection.m_from) || position.equals(selection.m_to)) {
                    result = true;
                    break;
                } else {
                    if (position.after(selection.m_from) && position.before(selection.m_to)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
