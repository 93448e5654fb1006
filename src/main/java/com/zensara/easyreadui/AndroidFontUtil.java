package com.zensara.easyreadui;

import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's font families and their typefaces.
 */
public class AndroidFontUtil {
    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    /**
     * The typeface of the family in the style; the default one for "" or a family that is not
     * installed. Called from the splitter's thread too.
     */
    public static synchronized Typeface typeface(String family, boolean bold, boolean italic) {
        // Both flags together give BOLD_ITALIC.
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        // One typeface is made per family and style and reused.
        String key = family + "/" + style;
        Typeface typeface = sTypefaces.get(key);
        if (typeface == null) {
            typeface = family == null || family.length() == 0 ? Typeface.defaultFromStyle(style) : Typeface.create(family, style);
            sTypefaces.put(key, typeface);
        }
        return typeface;
    }

    /**
     * Adds the generic families and those of the font files in /system/fonts ("Roboto" of
     * "Roboto-Regular.ttf"), each once; with withStyles also the files' style names.
     */
    public static void fillFamiliesList(List<String> families, boolean withStyles) {
        for (String generic : new String[] { "sans-serif", "serif", "monospace" })
            if (!families.contains(generic))
                families.add(generic);
        File[] files = new File("/system/fonts").listFiles();
        // With no readable folder, only the generic families are added.
        if (files == null)
            return;
        for (File file : files) {
            // For example, "Roboto-Regular.ttf" gives "Roboto-Regular", and without styles the cut
            // at the first dash gives "Roboto".
            String name = file.getName().replaceAll("\\.(ttf|otf|ttc)$", "");
            String family = withStyles ? name : name.replaceAll("-.*$", "");
            if (!families.contains(family))
                families.add(family);
        }
    }
}
