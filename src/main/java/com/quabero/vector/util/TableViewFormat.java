/*
 * Formats the TextView cells and the background of a TableLayout from short codes for number
 * format, alignment, style, indent, color and column weight. Each helper changes the view it is
 * given and returns that same view, so calls can be nested. Bad color strings and values that fail
 * to parse are caught and printed, leaving the view's previous text or color in place.
 */
package com.quabero.vector.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class TableViewFormat {

    /**
     * The raw value is set first, so when a conversion throws, the cell still shows the original
     * text. The format codes match exactly and are case sensitive, and an unknown code leaves the
     * raw text.
     */
    public static TextView value(TextView view, String format, String value)
    {
        view.setText(value);

        if (format == null || format.isEmpty())
            return view;
        else if (format.equals("D"))
        {
            try
            {
                view.setText(NumberHelper.parsePrice(NumberHelper.parse(value)));

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (format.equals("N"))
        {
            try
            {
                // The cast to int truncates toward zero, so a value that parses to 12.7 is shown
                // as "12". END gravity is set only when parsing succeeded.
                view.setText(String.valueOf((int) NumberHelper.parse(value)));
                view.setGravity(Gravity.END);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (format.equals("DT"))
        {
            try
            {
                view.setText(DateTimeHelperNew.getDate(DateTimeHelperNew.getCalendarFromString(value)));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return view;
    }

    public static TextView align(TextView view, String alignment)
    {
        // Codes are checked by containment and "R" is tested first, so "RC" aligns to END. Null or
        // empty leaves the gravity as it was.
        if (alignment == null || alignment.isEmpty())
        {
        }
        else if (alignment.contains("R"))
        {
            view.setGravity(Gravity.END);
        }
        else if (alignment.contains("C"))
        {
            view.setGravity(Gravity.CENTER);
        }

        return view;
    }

    public static TextView style(TextView view, String style)
    {
        if (style == null || style.isEmpty())
        {
        }
        else if (style.contains("B"))
        {
            // "BI" gives BOLD_ITALIC. A null typeface keeps the default font family and applies
            // only the style.
            view.setTypeface(null, style.contains("I") ? Typeface.BOLD_ITALIC : Typeface.BOLD);
        }
        else if (style.contains("I"))
        {
            view.setTypeface(null, Typeface.ITALIC);
        }
        // The underline is tested separately and OR'd into the existing paint flags, so "U"
        // combines with bold or italic and keeps the other flags.
        if (style != null && style.contains("U"))
        {
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        return view;
    }

    /**
     * Reads the current text, so it must run after value(), or value() will replace the indent.
     * Each level adds one pair of non-breaking and normal spaces, so indent 2 prepends four space
     * characters.
     */
    public static TextView indent(TextView view, int indent)
    {
        if (indent > 0)
        {
            String rows="";

            for (int i=0; i < indent; i++)
                rows = "\u00a0 \u00a0 " + rows;

            view.setText(rows + view.getText());
        }

        return view;
    }

    public static TextView color(TextView view, String color)
    {
        if (color == null || color.isEmpty())
        {
        }
        else
        {
            try
            {
                // Color.parseColor throws IllegalArgumentException on an unknown color string,
                // which is caught here so the old color stays.
                view.setTextColor(Color.parseColor(color));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return view;
    }

    public static TableLayout colorBg(TableLayout view, String color)
    {
        if (color == null || color.isEmpty())
        {
        }
        else
        {
            try
            {
                view.setBackgroundColor(Color.parseColor(color));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return view;
    }

    /**
     * Width 0 plus a weight makes the cell share the row's width in proportion to its weight.
     * width(), grow() and span() each replace the layout params, so the last one called decides.
     */
    public static TextView width(TextView view, int width){

        if (width > 0)
        {
            LinearLayout.LayoutParams params = new
                    TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, width);

            view.setLayoutParams(params);
        }
        return view;
    }

    public static TextView grow(TextView view, int grow, int columns)
    {
        if (grow > 0 && columns > 0)
        {
            // The grow value only switches this on; the weight used is the column count.
            LinearLayout.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, columns);
            view.setLayoutParams(params);
        }
        return view;
    }

    public static TextView span(TextView view, int span)
    {
        if (span >= 2)
        {
            // The span is applied as a weight, so a cell with span 3 gets three times the width of
            // a cell with weight 1.
            LinearLayout.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, span);
            view.setLayoutParams(params);
        }

        return view;
    }
}
