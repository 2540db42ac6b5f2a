/*
 * Mutable data model of a parsed UDF document: an ordered body of blocks (paragraphs, tables, page
 * breaks), optional header and footer bands, page geometry, an optional background image and
 * identification fields. Every member is a public field with an initial default, so a reader sets
 * only what the source specifies and a renderer sees defaults for the rest. Nested lists are final
 * and start empty, so they are appended to rather than replaced.
 */
package org.brarilio.tools.commons.udf2pdf;

import java.util.ArrayList;
import java.util.List;

/** Parsed UDF document model. The renderer works only with these types. */
public class UdfDocument {

  public static enum Align { LEFT, CENTER, RIGHT, JUSTIFY }

  public static enum TabAlign { LEFT, RIGHT, CENTER, DECIMAL }

  public static enum RunKind { TEXT, TAB, IMAGE }

  public static enum VAlign { TOP, MIDDLE, BOTTOM }

  public String formatId = "";

  public String webId = "";
  public String verificationCode = "";
  public String serial = "";
  public boolean signed;

  public static class PageFormat {
    /**
     * The default page is A4 in PDF points (595.28 × 841.89, at 72 per inch); the 70.87 margins
     * are 2.5 cm on each side.
     */
    public double width = 595.28;
    public double height = 841.89;
    public double top = 70.87;
    public double right = 70.87;
    public double bottom = 70.87;
    public double left = 70.87;
    public double headerOffset = 20.0;
    public double footerOffset = 20.0;
  }

  public PageFormat page = new PageFormat();

  /**
   * One type serves both header and footer; startPage defaults to 1 and pageNumber stays null
   * unless set.
   */
  public static class Band {
    public final List<Block> blocks = new ArrayList<Block>();
    public int startPage = 1;
    public PageNumber pageNumber;
  }

  public static class PageNumber {
    public String spec;
    public Align align = Align.RIGHT;
    public String family = "Arial";
    public double size = 11.0;
    public boolean bold;
    public boolean italic;
    public double[] color = {0.0, 0.0, 0.0};
    public String before = "";
    public String after = "";
    public String separator = "";
    public int start = 1;
  }

  public Band header;
  public Band footer;

  /**
   * Empty abstract base so the body, bands and cells can hold paragraphs, tables and page breaks
   * in one ordered list.
   */
  public abstract static class Block {}

  public static class PageBreak extends Block {}

  public static class Style {
    public String family = "Times New Roman";
    public double size = 12.0;
    public boolean bold;
    public boolean italic;
    public boolean underline;
    public boolean strike;
    public boolean sub;
    public boolean sup;
    public double[] color = {0.0, 0.0, 0.0};
    public double[] background;   // RGB color, or null
  }

  public static class TabStop { public double pos; public TabAlign align = TabAlign.LEFT; public int leader; }

  public static class ListMark { public String marker; public int level; }

  public static class Run {
    public RunKind kind;
    public String text;            // TEXT
    public Style style;            // TEXT
    public byte[] data;            // IMAGE
    public double width;           // IMAGE
    public double height;
  }

  public static class Paragraph extends Block {
    public Align align = Align.LEFT;
    public double leftIndent;
    public double rightIndent;
    public double firstLineIndent;
    public double hanging;
    public double spaceAbove;
    public double spaceBelow;
    public double lineSpacing;
    public final List<TabStop> tabs = new ArrayList<TabStop>();
    public boolean tabsSet;
    public ListMark list;
    public final List<Run> runs = new ArrayList<Run>();
    /**
     * Paragraph-level style, null unless assigned; each TEXT run carries its own Style besides
     * this.
     */
    public Style font;
  }

  public static class Table extends Block {
    /**
     * Table-level column widths; each Row also has its own columns array, and both are null until
     * set.
     */
    public double[] columns;
    public String border = "borderCell";
    public final List<Row> rows = new ArrayList<Row>();
  }

  public static class Row {
    public double height;
    public double[] columns;
    public final List<Cell> cells = new ArrayList<Cell>();
  }

  public static class Cell {
    public int colspan = 1;
    public VAlign valign = VAlign.TOP;
    public double[] fill;
    public String border;
    /**
     * Boxed Integer, so null stays distinct from every numeric spec value.
     */
    public Integer borderSpec;
    public double borderWidth = 0.5;
    public double[] borderColor = {0.0, 0.0, 0.0};
    public String borderStyle = "solid";
    public final List<Block> blocks = new ArrayList<Block>();
  }

  public final List<Block> body = new ArrayList<Block>();

  public static class Background {
    public byte[] data;
    public double top, right, bottom, left;
  }

  public Background background;
}
