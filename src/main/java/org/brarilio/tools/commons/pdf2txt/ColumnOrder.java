package org.brarilio.tools.commons.pdf2txt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.text.TextPosition;

/**
 * Finds column layouts on a PDFBox page so that each column can be ordered on its own.
 *
 * <p>The page is split into rows, a vertical gutter is searched for, and the rows are grouped
 * into bands that either cross the gutter or not. A band that does not cross it is split into a
 * left and a right side when both sides look like running text; each side is then searched
 * again for nested columns, up to {@link #MAX_DEPTH} levels.
 */
final class ColumnOrder
{
	/** Minimum gutter width in points. */
	private static final double MIN_GUTTER_PT = 4.0;
	/** Minimum gutter width in units of the median glyph height. */
	private static final double MIN_GUTTER_EM = 1.0;
	/** Share of the text block's width on either side in which no gutter centre is accepted. */
	private static final double GUTTER_SEARCH_MARGIN = 0.2;
	/** A gutter may have ink in it on at most this share of the rows. */
	private static final double MAX_CROSSING_SHARE = 0.5;
	/** Minimum number of text rows, both to search a block for a gutter and on each side. */
	private static final int MIN_SIDE_ROWS = 8;
	/** Median number of characters per row that each side needs. */
	private static final int MIN_SIDE_CHARS = 12;
	/** Median number of words per row that each side needs. */
	private static final int MIN_SIDE_WORDS = 3;
	/** Minimum average number of characters per word on each side. */
	private static final double MIN_WORD_LENGTH = 3.0;
	/** A gap in a row is wide only above this many ems. */
	private static final double MAX_WORD_GAP_EM = 2.0;
	/** A gap in a row is wide only above this many times the median gap of its side. */
	private static final double WIDE_GAP_FACTOR = 3.0;
	/** At most this share of a side's rows may carry a wide gap, or the side is a ledger and
	 *  not running text. */
	private static final double MAX_WIDE_ROW_SHARE = 0.05;
	/** A row needs at least this many gaps to be checked for justification. */
	private static final int MIN_JUSTIFIED_GAPS = 3;
	/** In a justified row the widest gap is at most this many times the median of the others. */
	private static final double MAX_JUSTIFIED_GAP_RATIO = 1.8;
	/** A gap wider than this many ems never counts as justification. */
	private static final double MAX_JUSTIFIED_GAP_EM = 4.0;
	/** Median share of a side's width that its rows must span. */
	private static final double MIN_SIDE_FILL = 0.55;
	/** This fraction of a side's characters must be letters. */
	private static final double MIN_LETTER_SHARE = 0.6;
	/** Neither side may measure under this share of the other in width. */
	private static final double MIN_WIDTH_RATIO = 0.4;
	/** Minimum average length, in lines, of the runs of consecutive rows on each side. */
	private static final double MIN_RUN_LINES = 2.5;
	/** A vertical step of more than this many line pitches starts a new run. */
	private static final double RUN_BREAK_PITCHES = 1.8;
	/** Maximum nesting depth of column splits. */
	private static final int MAX_DEPTH = 3;

	/** A glyph with its position in the page's text direction. */
	private static final class G
	{
		final TextPosition tp;
		final double x0, x1, y;
		final boolean blank;

		G(final TextPosition tp)
		{
			this.tp = tp;
			x0 = tp.getXDirAdj();
			x1 = x0 + Math.max(0, tp.getWidthDirAdj());
			y = tp.getYDirAdj();
			final String u = tp.getUnicode();
			blank = u == null || u.isBlank();
		}
	}

	private static final class Row
	{
		final List<G> glyphs = new ArrayList<>();
		double y;
	}

	private ColumnOrder()
	{
	}

	/**
	 * Splits the page's glyphs into regions that should be ordered separately by the caller:
	 * columns, the bands between them that are not split, and finally all glyphs in other text
	 * directions.
	 *
	 * @return the regions in reading order, or null when the page is small, has many glyphs in
	 *         other text directions, or no column structure was found.
	 */
	static List<List<TextPosition>> regions(final List<TextPosition> page)
	{
		if (page.size() < 200)
		{
			return null;
		}
		// Only glyphs in the dominant text direction are analysed; the rest form a last region.
		final float dir = dominantDirection(page);
		final List<G> main = new ArrayList<>(page.size());
		final List<TextPosition> other = new ArrayList<>();
		for (final TextPosition tp : page)
		{
			if (tp.getDir() == dir)
			{
				main.add(new G(tp));
			}
			else
			{
				other.add(tp);
			}
		}
		if (other.size() > page.size() / 5)
		{
			return null;
		}
		final double em = medianHeight(page);
		if (em <= 0)
		{
			return null;
		}
		final List<List<G>> out = new ArrayList<>();
		if (!split(main, em, 0, out))
		{
			return null;
		}
		final List<List<TextPosition>> regions = new ArrayList<>(out.size() + 1);
		for (final List<G> r : out)
		{
			final List<TextPosition> l = new ArrayList<>(r.size());
			for (final G g : r)
			{
				l.add(g.tp);
			}
			regions.add(l);
		}
		if (!other.isEmpty())
		{
			regions.add(other);
		}
		return regions;
	}

	/**
	 * Recursive step: appends the regions found in this glyph set to out and returns true only
	 * when at least one band split into columns; on false nothing has been added to out.
	 */
	private static boolean split(final List<G> glyphs, final double em, final int depth, final List<List<G>> out)
	{
		final List<Row> rows = rows(glyphs, em);
		// Depth is checked after building rows, so a set at MAX_DEPTH is never split further and
		// its caller emits it whole.
		if (rows.size() < MIN_SIDE_ROWS || depth >= MAX_DEPTH)
		{
			return false;
		}
		final double[] gutter = bestGutter(rows, em);
		if (gutter == null)
		{
			return false;
		}
		// Each row crossing the gutter forms a band of its own; the rows between them are
		// grouped into bands that may split into columns. Bands that do not split are collected
		// and emitted, in order, as one region.
		final List<List<Row>> bands = new ArrayList<>();
		final List<Boolean> crossing = new ArrayList<>();
		List<Row> cur = new ArrayList<>();
		for (final Row r : rows)
		{
			if (crosses(r, gutter))
			{
				if (!cur.isEmpty())
				{
					bands.add(cur);
					crossing.add(false);
					cur = new ArrayList<>();
				}
				bands.add(List.of(r));
				crossing.add(true);
			}
			else
			{
				cur.add(r);
			}
		}
		if (!cur.isEmpty())
		{
			bands.add(cur);
			crossing.add(false);
		}
		boolean any = false;
		List<G> pending = new ArrayList<>();
		for (int i = 0; i < bands.size(); i++)
		{
			final List<Row> band = bands.get(i);
			final List<G> left = new ArrayList<>();
			final List<G> right = new ArrayList<>();
			if (!crossing.get(i) && sidesOf(band, gutter, left, right) && looksLikeColumns(band, gutter, em))
			{
				// Unsplit bands gathered so far are emitted before this band's columns, which
				// keeps the output in top-to-bottom order.
				flush(pending, out);
				// Both sides must lean right-to-left for the right column to be read first; a
				// mixed band keeps the left-to-right order.
				final boolean rtl = rightToLeft(left) && rightToLeft(right);
				for (final List<G> side : rtl ? List.of(right, left) : List.of(left, right))
				{
					// A side that does not split further becomes one region of its own.
					if (!split(side, em, depth + 1, out))
					{
						out.add(side);
					}
				}
				any = true;
			}
			else
			{
				for (final Row r : band)
				{
					pending.addAll(r.glyphs);
				}
			}
		}
		// With no split band the pending glyphs are dropped rather than emitted, so the caller
		// treats the whole set as unsplit.
		if (!any)
		{
			return false;
		}
		flush(pending, out);
		return true;
	}

	private static void flush(final List<G> pending, final List<List<G>> out)
	{
		if (!pending.isEmpty())
		{
			out.add(new ArrayList<>(pending));
			pending.clear();
		}
	}

	/** Groups glyphs into lines by vertical position, top first, and drops lines with only blanks. */
	private static List<Row> rows(final List<G> glyphs, final double em)
	{
		final List<G> sorted = new ArrayList<>(glyphs);
		sorted.sort(Comparator.comparingDouble(g -> g.y));
		// Rows are formed greedily against the first glyph's y, not a running mean, so a row never
		// spans more than tol vertically; for example, em 10 gives tol 6, and em 1 is clamped to
		// tol 1.
		final double tol = Math.max(1.0, 0.6 * em);
		final List<Row> rows = new ArrayList<>();
		Row cur = null;
		for (final G g : sorted)
		{
			if (cur == null || g.y - cur.y > tol)
			{
				cur = new Row();
				cur.y = g.y;
				rows.add(cur);
			}
			cur.glyphs.add(g);
		}
		// Blank-only rows would count toward the minimum row count and coverage without carrying
		// any text.
		rows.removeIf(r -> r.glyphs.stream().allMatch(g -> g.blank));
		return rows;
	}

	/**
	 * Searches the horizontal runs that few rows have ink in. Within each run the longest stretch
	 * near its lowest coverage is a candidate when it is wide enough and its middle lies in the
	 * central part of the text block. The candidate with the most rows that have glyphs on both
	 * sides without crossing it wins, ties going to the wider one. Returns null when there is none.
	 */
	private static double[] bestGutter(final List<Row> rows, final double em)
	{
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		for (final Row r : rows)
		{
			for (final G g : r.glyphs)
			{
				if (!g.blank)
				{
					minX = Math.min(minX, g.x0);
					maxX = Math.max(maxX, g.x1);
				}
			}
		}
		final double minGutter = Math.max(MIN_GUTTER_PT, MIN_GUTTER_EM * em);
		// The block must hold at least eight minimum gutters, for example 80 pt when em is 10.
		if (maxX - minX < 8 * minGutter)
		{
			return null;
		}
		// Keeps the per-point coverage array bounded.
		if (!(maxX - minX < 65536.0))
		{
			return null;
		}
		final int lo = (int) Math.floor(minX);
		// Index 0 is the point at floor(minX); span covers up to ceil(maxX), so every glyph edge
		// maps into the array.
		final int span = (int) Math.ceil(maxX) - lo + 1;
		final int maxCrossing = (int) Math.floor(MAX_CROSSING_SHARE * rows.size());
		// Number of rows with ink at each point.
		final int[] covering = new int[span];
		for (final Row r : rows)
		{
			// Each row counts at most once per point even when glyphs overlap, so covering never
			// exceeds the number of rows.
			final boolean[] hit = new boolean[span];
			for (final G g : r.glyphs)
			{
				if (g.blank)
				{
					continue;
				}
				final int a = Math.max(0, (int) Math.floor(g.x0) - lo);
				// A glyph covers the points from floor(x0) up to ceil(x1) - 1; for example, 10.2
				// to 12.7 marks points 10, 11 and 12 relative to lo.
				final int b = Math.min(span - 1, (int) Math.ceil(g.x1) - lo - 1);
				for (int i = a; i <= b; i++)
				{
					hit[i] = true;
				}
			}
			for (int i = 0; i < span; i++)
			{
				if (hit[i])
				{
					covering[i]++;
				}
			}
		}
		final double blockLo = minX + GUTTER_SEARCH_MARGIN * (maxX - minX);
		final double blockHi = maxX - GUTTER_SEARCH_MARGIN * (maxX - minX);
		double[] best = null;
		int bestBoth = 0;
		int i = 0;
		while (i < span)
		{
			if (covering[i] > maxCrossing)
			{
				i++;
				continue;
			}
			int j = i;
			while (j + 1 < span && covering[j + 1] <= maxCrossing)
			{
				j++;
			}
			int min = Integer.MAX_VALUE;
			for (int k = i; k <= j; k++)
			{
				min = Math.min(min, covering[k]);
			}
			// Points within about 5% of the rows of the run's minimum count as its core; with 40
			// rows that is min + 2, and at least min + 1.
			final int coreLimit = min + Math.max(1, rows.size() / 20);
			// The longest stretch of the run whose coverage stays close to its minimum.
			int ci = -1;
			// Starting at ci = -1 and cj = -2 gives a length of -1, so the first core stretch
			// found always replaces it.
			int cj = -2;
			for (int k = i; k <= j; k++)
			{
				if (covering[k] <= coreLimit)
				{
					int e = k;
					while (e + 1 <= j && covering[e + 1] <= coreLimit)
					{
						e++;
					}
					// Only a strictly longer stretch replaces an earlier one, so ties go to the
					// leftmost stretch.
					if (e - k > cj - ci)
					{
						ci = k;
						cj = e;
					}
					k = e;
				}
			}
			final double x0 = lo + ci;
			final double x1 = lo + cj + 1;
			final double mid = (x0 + x1) / 2;
			if (x1 - x0 >= minGutter && mid >= blockLo && mid <= blockHi)
			{
				final double[] g = { x0, x1 };
				int both = 0;
				for (final Row r : rows)
				{
					if (!crosses(r, g) && hasLeft(r, g) && hasRight(r, g))
					{
						both++;
					}
				}
				// A gutter that no row straddles can still win when there is no best yet but never
				// beats a previous one; equal counts prefer the wider gutter.
				if (both > bestBoth || both == bestBoth && best != null && x1 - x0 > best[1] - best[0])
				{
					best = g;
					bestBoth = both;
				}
			}
			i = j + 1;
		}
		return best;
	}

	/** True when a row runs across the gutter: it has glyphs left and right of it and one in its
	 *  middle third, or its nearest glyphs on the two sides are less than half the gutter's width
	 *  apart. */
	private static boolean crosses(final Row r, final double[] g)
	{
		final double width = g[1] - g[0];
		final double mid = (g[0] + g[1]) / 2;
		boolean middle = false;
		boolean left = false;
		boolean right = false;
		double leftEnd = -Double.MAX_VALUE;
		double rightStart = Double.MAX_VALUE;
		for (final G x : r.glyphs)
		{
			if (x.blank)
			{
				continue;
			}
			// Only ink in the middle third counts here, so glyphs that just reach into the
			// gutter's edges do not make a crossing.
			middle |= x.x1 > g[0] + width / 3 && x.x0 < g[1] - width / 3;
			left |= x.x0 < g[0];
			right |= x.x1 > g[1];
			// Glyphs are assigned to a side by their centre, the same rule sidesOf and sideIsText
			// use.
			if ((x.x0 + x.x1) / 2 < mid)
			{
				leftEnd = Math.max(leftEnd, x.x1);
			}
			else
			{
				rightStart = Math.min(rightStart, x.x0);
			}
		}
		if (left && right && middle)
		{
			return true;
		}
		// Text on both halves with too little space between them
		return leftEnd > -Double.MAX_VALUE && rightStart < Double.MAX_VALUE
				&& rightStart - leftEnd < width / 2;
	}

	private static boolean hasLeft(final Row r, final double[] g)
	{
		for (final G x : r.glyphs)
		{
			// The half-point tolerance lets glyphs that touch the gutter edge after rounding to
			// whole points still count as being on that side.
			if (!x.blank && x.x1 <= g[0] + 0.5)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean hasRight(final Row r, final double[] g)
	{
		for (final G x : r.glyphs)
		{
			if (!x.blank && x.x0 >= g[1] - 0.5)
			{
				return true;
			}
		}
		return false;
	}

	/** Splits a band's glyphs by the side of the gutter's middle they sit on; true when both
	 *  sides got glyphs. */
	private static boolean sidesOf(final List<Row> band, final double[] g, final List<G> left, final List<G> right)
	{
		final double mid = (g[0] + g[1]) / 2;
		for (final Row r : band)
		{
			for (final G x : r.glyphs)
			{
				((x.x0 + x.x1) / 2 < mid ? left : right).add(x);
			}
		}
		return !left.isEmpty() && !right.isEmpty();
	}

	/** True when both sides of the gutter in this band are wide enough, of similar width, run
	 *  in parallel and read like running text. */
	private static boolean looksLikeColumns(final List<Row> band, final double[] g, final double em)
	{
		double bandLo = Double.MAX_VALUE;
		double bandHi = -Double.MAX_VALUE;
		for (final Row r : band)
		{
			for (final G x : r.glyphs)
			{
				if (!x.blank)
				{
					bandLo = Math.min(bandLo, x.x0);
					bandHi = Math.max(bandHi, x.x1);
				}
			}
		}
		// Each side must be at least six ems wide and not much narrower than the other.
		final double leftW = g[0] - bandLo;
		final double rightW = bandHi - g[1];
		if (leftW < 6 * em || rightW < 6 * em || Math.min(leftW, rightW) < MIN_WIDTH_RATIO * Math.max(leftW, rightW))
		{
			return false;
		}
		return comparableDensity(band, g) &&
				sideIsText(band, g, true, leftW, em) && sideIsText(band, g, false, rightW, em);
	}

	/**
	 * True when the rows on each side form runs of consecutive lines that average at least
	 * {@link #MIN_RUN_LINES} lines, measured against the band's median line pitch.
	 */
	private static boolean comparableDensity(final List<Row> band, final double[] g)
	{
		final double mid = (g[0] + g[1]) / 2;
		final List<Double> ly = new ArrayList<>();
		final List<Double> ry = new ArrayList<>();
		final List<Double> pitches = new ArrayList<>();
		for (int i = 0; i < band.size(); i++)
		{
			final Row r = band.get(i);
			if (i > 0)
			{
				// Pitches are taken over all rows of the band, including rows with text on only
				// one side.
				pitches.add(r.y - band.get(i - 1).y);
			}
			boolean l = false;
			boolean rt = false;
			for (final G x : r.glyphs)
			{
				if (!x.blank)
				{
					if ((x.x0 + x.x1) / 2 < mid)
					{
						l = true;
					}
					else
					{
						rt = true;
					}
				}
			}
			if (l)
			{
				ly.add(r.y);
			}
			if (rt)
			{
				ry.add(r.y);
			}
		}
		if (pitches.isEmpty())
		{
			return false;
		}
		Collections.sort(pitches);
		// Upper median: for an even count the higher of the two middle values is used.
		final double pitch = pitches.get(pitches.size() / 2);
		return runLength(ly, pitch) >= MIN_RUN_LINES && runLength(ry, pitch) >= MIN_RUN_LINES;
	}

	/** Average length of a continuous block, in lines. */
	private static double runLength(final List<Double> ys, final double pitch)
	{
		if (ys.isEmpty())
		{
			return 0;
		}
		int runs = 1;
		for (int i = 1; i < ys.size(); i++)
		{
			// With pitch 12 a step over 21.6 starts a new run; for example, 10 rows in 4 runs
			// average 2.5 lines and pass.
			if (ys.get(i) - ys.get(i - 1) > RUN_BREAK_PITCHES * pitch)
			{
				runs++;
			}
		}
		return (double) ys.size() / runs;
	}

	/** A side is a block of text when it has enough rows, few rows with wide gaps, enough
	 *  characters and words per row, words of several letters, mostly letters, and rows that
	 *  fill a real share of its width. */
	private static boolean sideIsText(final List<Row> band, final double[] g, final boolean left, final double sideW,
			final double em)
	{
		final List<Integer> chars = new ArrayList<>();
		final List<Integer> wordsPerRow = new ArrayList<>();
		final List<Double> fills = new ArrayList<>();
		int letters = 0;
		int total = 0;
		int words = 0;
		final List<Double> gaps = new ArrayList<>();
		final List<Double> rowWidest = new ArrayList<>();
		final double mid = (g[0] + g[1]) / 2;
		for (final Row r : band)
		{
			int n = 0;
			int w = 0;
			double lo = Double.MAX_VALUE;
			double hi = -Double.MAX_VALUE;
			final List<G> side = new ArrayList<>();
			for (final G x : r.glyphs)
			{
				if (((x.x0 + x.x1) / 2 < mid) == left)
				{
					side.add(x);
				}
			}
			side.sort(Comparator.comparingDouble(x -> x.x0));
			double prevEnd = Double.NaN;
			boolean inWord = false;
			// The gap after the first word only counts when that word has more than two glyphs.
			int firstWordGlyphs = 0;
			double widest = 0.0;
			final List<Double> rowGaps = new ArrayList<>();
			for (final G x : side)
			{
				if (x.blank)
				{
					inWord = false;
					continue;
				}
				// Glyphs closer than a quarter em to the previous one continue the word; for
				// example, 2.5 pt when em is 10.
				if (inWord && x.x0 - prevEnd <= 0.25 * em)
				{
					// Same word.
				}
				else
				{
					w++;
					// The gap after a short first word, such as a list number or bullet, is left
					// out, since it may be wide without meaning a column break.
					if (w > 1 && (w != 2 || firstWordGlyphs > 2))
					{
						final double gap = x.x0 - prevEnd;
						gaps.add(gap);
						widest = Math.max(widest, gap);
						rowGaps.add(gap);
					}
				}
				if (w == 1)
				{
					firstWordGlyphs++;
				}
				inWord = true;
				prevEnd = x.x1;
				final String u = x.tp.getUnicode();
				// Blank glyphs are skipped above, so u is non-null here because G marks null text
				// as blank.
				for (int i = 0; i < u.length(); i++)
				{
					if (!Character.isWhitespace(u.charAt(i)))
					{
						n++;
						total++;
						if (Character.isLetter(u.charAt(i)))
						{
							letters++;
						}
					}
				}
				lo = Math.min(lo, x.x0);
				hi = Math.max(hi, x.x1);
			}
			if (n > 0)
			{
				chars.add(n);
				// The widest gap of a justified line is a stretch like any other and must not
				// disqualify its row for having it.
				rowWidest.add(justified(rowGaps, widest, em) ? 0.0 : widest);
				wordsPerRow.add(w);
				words += w;
				// Fill compares the span of the row's text on this side with the side's width
				// measured from the band edge to the gutter.
				fills.add((hi - lo) / sideW);
			}
		}
		if (chars.size() < MIN_SIDE_ROWS || total == 0)
		{
			return false;
		}
		Collections.sort(gaps);
		final double medianGap = gaps.isEmpty() ? 0.0 : gaps.get(gaps.size() / 2);
		// A gap is wide only above both 2 em and three times the side's median gap, for example
		// max(20, 3 × 4) = 20 with em 10 and a median gap of 4.
		final double wideGap = Math.max(MAX_WORD_GAP_EM * em, WIDE_GAP_FACTOR * medianGap);
		int wideRows = 0;
		for (final double d : rowWidest)
		{
			if (d > wideGap)
			{
				wideRows++;
			}
		}
		Collections.sort(chars);
		Collections.sort(wordsPerRow);
		Collections.sort(fills);
		// At least one wide row is always allowed; from 40 rows upward the 5% share allows more.
		return wideRows <= Math.max(1.0, MAX_WIDE_ROW_SHARE * chars.size())
				&& chars.get(chars.size() / 2) >= MIN_SIDE_CHARS
				&& fills.get(fills.size() / 2) >= MIN_SIDE_FILL
				&& letters >= MIN_LETTER_SHARE * total
				&& wordsPerRow.get(wordsPerRow.size() / 2) >= MIN_SIDE_WORDS
				&& total >= MIN_WORD_LENGTH * words;
	}

	/** True when a row's gaps look like justified text: enough gaps, the widest not too wide in
	 *  ems and not far above the median of the others. */
	private static boolean justified(final List<Double> gaps, final double widest, final double em)
	{
		if (gaps.size() < MIN_JUSTIFIED_GAPS || widest > MAX_JUSTIFIED_GAP_EM * em)
		{
			return false;
		}
		final List<Double> others = new ArrayList<>(gaps);
		// remove(Object) drops one gap equal to widest; at least two gaps remain because three or
		// more are required.
		others.remove(widest);
		Collections.sort(others);
		return widest <= MAX_JUSTIFIED_GAP_RATIO * others.get(others.size() / 2);
	}

	/** True when right-to-left characters outnumber left-to-right ones among the glyphs. */
	private static boolean rightToLeft(final List<G> glyphs)
	{
		int rtl = 0;
		int ltr = 0;
		for (final G g : glyphs)
		{
			if (g.blank)
			{
				continue;
			}
			final String u = g.tp.getUnicode();
			for (int i = 0; i < u.length(); i++)
			{
				final byte d = Character.getDirectionality(u.charAt(i));
				if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT
						|| d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
				{
					rtl++;
				}
				else if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT)
				{
					ltr++;
				}
			}
		}
		return rtl > ltr;
	}

	private static float dominantDirection(final List<TextPosition> page)
	{
		final Map<Float, Integer> n = new HashMap<>();
		for (final TextPosition tp : page)
		{
			n.merge(tp.getDir(), 1, Integer::sum);
		}
		// Collections.max requires a non-empty map; regions only calls this with 200 or more
		// glyphs.
		return Collections.max(n.entrySet(), Map.Entry.comparingByValue()).getKey();
	}

	private static double medianHeight(final List<TextPosition> page)
	{
		final List<Float> h = new ArrayList<>();
		for (final TextPosition tp : page)
		{
			final String u = tp.getUnicode();
			// Glyphs with no text or no height would drag the median down, possibly to zero, which
			// makes regions return null.
			if (u != null && !u.isBlank() && tp.getHeightDir() > 0)
			{
				h.add(tp.getHeightDir());
			}
		}
		if (h.isEmpty())
		{
			return 0;
		}
		Collections.sort(h);
		return h.get(h.size() / 2);
	}
}
