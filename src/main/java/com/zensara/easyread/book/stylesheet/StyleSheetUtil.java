/*
 * Converts CSS text into ElementSize-based values. parseSize reads one length, while parseMargin,
 * parsePadding and parseBorder pick entries from an attribute map, such as BaseStyleSheet's, and
 * pass them to parseSize. A value whose number fails to parse leaves the default new ElementSize()
 * in place.
 */
package com.zensara.easyread.book.stylesheet;

import com.zensara.easyread.util.metric.ElementSize;

import java.util.Locale;
import java.util.Map;

public class StyleSheetUtil {

    public static ElementSize parseSize(String sizeValue) {
        ElementSize result = new ElementSize();

        // Null, which a map returns for a missing property, gives the default size.
        if (sizeValue == null) {
            return result;
        }

        try {
            String value = sizeValue.toLowerCase(Locale.ENGLISH).trim();
            // Only the first space-separated token is read, so "1em 2em" parses as 1em.
            if (value.contains(" ")) {
                    value = value.split(" ")[0];
            }

            // A one-character value such as "5" skips parsing and keeps the default size.
            if (value != null && value.length() >= 2) {
                short size = 0;
                ElementSize.Unit unit = ElementSize.Unit.Size_Unit_Px;
                // Fractional units are scaled by 100 into a short, so "1.5em" becomes 150 with
                // Size_Unit_Em_100. The cast truncates, so "0.333em" becomes 33.
                if (value.endsWith("em")) {
                    size = (short)(Float.parseFloat(value.substring(0, value.length() - 2)) * 100);
                    unit = ElementSize.Unit.Size_Unit_Em_100;
                }
                else if (value.endsWith("px")) {
                    // px, sp, %, pt and pc use Integer.parseInt, so "1.5px" throws, is caught
                    // below and leaves the default size.
                    size = (short)Integer.parseInt(value.substring(0, value.length()-2));
                    unit = ElementSize.Unit.Size_Unit_Px;
                } else if (value.endsWith("sp")) {
                    size = (short)Integer.parseInt(value.substring(0, value.length() - 2));
                    unit = ElementSize.Unit.Size_Unit_Sp;
                } else if (value.endsWith("%")) {
                    size = (short)Integer.parseInt(value.substring(0, value.length() - 1));
                    unit = ElementSize.Unit.Size_Unit_Pecent;
                } else if (value.endsWith("in")) {
                    size = (short)(Float.parseFloat(value.substring(0, value.length() - 2)) * 100);
                    unit = ElementSize.Unit.Size_Unit_In_100;
                } else if (value.endsWith("mm")) {
                    size = (short)(Float.parseFloat(value.substring(0, value.length() - 2)) * 100);
                    unit = ElementSize.Unit.Size_Unit_Mm_100;
                } else if (value.endsWith("cm")) {
                    size = (short)(Float.parseFloat(value.substring(0, value.length() - 2)) * 100);
                    unit = ElementSize.Unit.Size_Unit_Cm_100;
                } else if (value.endsWith("ex")) {
                    size = (short)(Float.parseFloat(value.substring(0, value.length() - 2)) * 100);
                    unit = ElementSize.Unit.Size_Unit_Ex_100;
                } else if (value.endsWith("pt")) {
                    size = (short)Integer.parseInt(value.substring(0, value.length() - 2));
                    unit = ElementSize.Unit.Size_Unit_Pt;
                } else if (value.endsWith("pc")) {
                    size = (short)Integer.parseInt(value.substring(0, value.length() - 2));
                    unit = ElementSize.Unit.Size_Unit_Pc;
                } else if (Character.isDigit(value.charAt(0))) {
                    size = (short)Integer.parseInt(value);
                    unit = ElementSize.Unit.Size_Unit_Px;
                }

                result = new ElementSize(size, unit);
            }
        }
        catch (Exception e) {
            // result is reassigned only after parsing succeeds, so on any exception it still holds
            // the default.
            e.printStackTrace();
        }

        return result;
    }

    //
    // margin: margin-top, margin-bottom, margin-left, margin-right
    //
    public static Margin parseMargin(Map<String, String> attrs) {
        Margin margin = new Margin();

        String value = attrs.get("margin");
        // A non-empty "margin" shorthand wins, and the margin-top, -right, -bottom and -left
        // entries are then ignored. A missing longhand gives the default size.
        if (value == null || value.length() == 0) {
            margin.top = parseSize(attrs.get("margin-top"));
            margin.bottom = parseSize(attrs.get("margin-bottom"));
            margin.left = parseSize(attrs.get("margin-left"));
            margin.right = parseSize(attrs.get("margin-right"));
        }
        else {
            // Splits on single spaces, so doubled spaces change the count.
            String[] subValues = value.split(" ");
            // One token sets all sides; two set top/bottom then left/right; three set top,
            // left/right, bottom; four set top, right, bottom, left. For example, "1em 2px" gives
            // 100 Em_100 at top and bottom and 2 px at left and right. Five or more tokens leave
            // every side at the default.
            if (subValues.length == 1) {
                margin.left = margin.right = margin.top = margin.bottom = parseSize(subValues[0]);
            }
            else if (subValues.length == 2) {
                margin.top = margin.bottom = parseSize(subValues[0]);
                margin.left = margin.right = parseSize(subValues[1]);
            }
            else if (subValues.length == 3) {
                margin.top = parseSize(subValues[0]);
                margin.left = margin.right = parseSize(subValues[1]);
                margin.bottom = parseSize(subValues[2]);
            }
            else if (subValues.length == 4) {
                margin.top = parseSize(subValues[0]);
                margin.right = parseSize(subValues[1]);
                margin.bottom = parseSize(subValues[2]);
                margin.left = parseSize(subValues[3]);
            }
        }

        return margin;
    }

    //
    // padding: padding-top, padding-bottom, padding-left, padding-right
    //
    public static Padding parsePadding(Map<String, String> attrs) {
        Padding padding = new Padding();

        String value = attrs.get("padding");
        // As in parseMargin, a non-empty "padding" overrides the padding-* longhands, which
        // default when missing.
        if (value == null || value.length() == 0) {
            padding.top = parseSize(attrs.get("padding-top"));
            padding.bottom = parseSize(attrs.get("padding-bottom"));
            padding.left = parseSize(attrs.get("padding-left"));
            padding.right = parseSize(attrs.get("padding-right"));
        }
        else {
            // Splits on single spaces, so doubled spaces change the count.
            String[] subValues = value.split(" ");
            // With "0 1em 2em", top keeps the default (a one-character value), left and right get
            // 100 Em_100 and bottom gets 200 Em_100.
            if (subValues.length == 1) {
                padding.left = padding.right = padding.top = padding.bottom = parseSize(subValues[0]);
            }
            else if (subValues.length == 2) {
                padding.top = padding.bottom = parseSize(subValues[0]);
                padding.left = padding.right = parseSize(subValues[1]);
            }
            else if (subValues.length == 3) {
                padding.top = parseSize(subValues[0]);
                padding.left = padding.right = parseSize(subValues[1]);
                padding.bottom = parseSize(subValues[2]);
            }
            else if (subValues.length == 4) {
                padding.top = parseSize(subValues[0]);
                padding.right = parseSize(subValues[1]);
                padding.bottom = parseSize(subValues[2]);
                padding.left = parseSize(subValues[3]);
            }
        }

        return padding;
    }

    // border: border-width
    public static Border parseBorder(Map<String, String> attrs) {
        Border border = new Border();

        String value = attrs.get("border");
        if (value != null) {
            String[] subValues=value.split(" ");
            // Only a first token longer than two characters is read, so "1px solid" gives a 1 px
            // width while "2" keeps the default.
            if(subValues.length > 0 && subValues[0].length() > "px".length()) {
                border.width = StyleSheetUtil.parseSize(subValues[0]);
                if (subValues.length == 3){
                }
            }
        }

        return border;
    }

}
