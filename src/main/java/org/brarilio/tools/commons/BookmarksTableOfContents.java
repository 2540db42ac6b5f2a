package org.brarilio.tools.commons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.brarilio.tools.commons.misc.OutlineWalker;
import org.brarilio.tools.commons.misc.PdfaClaim;

/**
 *  Prepends a table of contents page listing all bookmarks and linking to their targets.
 */
public class BookmarksTableOfContents
{
	public interface Stampers
	{
		PdfPageTextStamper newStamper() throws IOException;
	}

	
	private static class Entry
	{
		final String title;
		final int level;
		final PDPage page;


		Entry(String title, int level, PDPage page)
		{
			this.title = title;
			this.level = level;
			this.page = page;
		}
	}


	private static final double MARGIN = 20; //mm
	private static final double TITLE_SIZE = 18; //pt
	private static final double ENTRY_SIZE = 11; //pt
	private static final double INDENT = 6; //mm per level


	/**
	 * Adds the table of contents page(s). Does nothing if the document has no bookmarks with a target page.
	 * 
	 * @param doc the document
	 * @param texts a factory for the text stampers
	 * @param tocTitle the title of the table of contents (if null or empty, "Contents" is used)
	 * @param lang the language of the document
	 * 
	 * @return the number of listed entries
	 * @throws IOException on I/O errors
	 */
	public static int add(PDDocument doc, Stampers texts, String tocTitle, String lang) throws IOException
	{
		final List<Entry> entries = new ArrayList<>();
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		if (outline != null)
			collect(doc, outline, new OutlineWalker(), 1, entries);
		if (entries.isEmpty())
			return 0;

		PDPage first = doc.getPage(0);
		PDRectangle size = visualSize(first);
		final double pw = size.getWidth(), ph = size.getHeight();
		final double margin = PdfPageTextStamper.mmToPt(MARGIN);
		final double m = 22;  //line distance [pt]
		final double td = 45; //space for the title on ToC page 1 [pt]
		// Entries that fit on the first ToC page, which also holds the title; at least one, so
		// tiny pages still make progress.
		final int perFirstPage = Math.max(1, (int)((ph-2*margin-td)/m));
		final int perPage = Math.max(1, (int)((ph-2*margin)/m));

		//create the required blank pages at the beginning
		int tocPageCount = 1;
		if (entries.size() > perFirstPage)
			tocPageCount += (entries.size()-perFirstPage+perPage-1)/perPage;
		List<PDPage> tocPages = new ArrayList<>();
		for (int i = 0; i < tocPageCount; i++)
		{
			// ToC pages take the visual size of the first page, with width and height swapped for
			// a rotated page.
			PDPage page = new PDPage(new PDRectangle((float)pw, (float)ph));
			// Each new page goes before the original first page, so the ToC pages keep their order
			// ahead of the content.
			doc.getPages().insertBefore(page, first);
			tocPages.add(page);
		}

		// Arabic/Hebrew: swap the positions of the text and the page number columns
		final boolean rtl = "ar".equals(lang) || "he".equals(lang);
		final int textPos = rtl ? PdfPageTextStamper.POS_TOP_RIGHT : PdfPageTextStamper.POS_TOP_LEFT;
		final int numberPos = rtl ? PdfPageTextStamper.POS_TOP_LEFT : PdfPageTextStamper.POS_TOP_RIGHT;

		//the "Contents" headline
		PdfPageTextStamper title = texts.newStamper();
		title.setPos(textPos);
		title.setAngle(0);
		title.setFontSize(TITLE_SIZE);
		title.setSpaceX(MARGIN);
		title.setSpaceY(MARGIN);
		title.setText((tocTitle == null || tocTitle.isEmpty()) ? "Contents" : tocTitle);
		title.processPage(doc, tocPages.get(0));

		//the bookmark entries: page number, indented title, and a link covering the entry line
		PdfPageTextStamper entry = texts.newStamper();
		entry.setAngle(0);
		entry.setFontSize(ENTRY_SIZE);
		int pageIndex = 0;
		double y = margin + td; //[pt from the top of the current page]
		for (Entry e : entries)
		{
			// The 0.01 slack keeps rounding error from pushing a line that exactly fits onto the
			// next page.
			if (y + m > ph-margin+0.01)
			{
				pageIndex++;
				y = margin;
			}
			PDPage page = tocPages.get(pageIndex);
			
			//the page number
			String number = String.valueOf(doc.getPages().indexOf(e.page)+1);
			entry.setSpaceY(PdfPageTextStamper.ptToMm(y));
			entry.setSpaceX(MARGIN);
			entry.setPos(numberPos);
			entry.setText(number);
			entry.processPage(doc, page);

			//the indented title, truncated if necessary
			double indent = INDENT*Math.min(e.level-1, 8);
			double width = pw-2*margin-PdfPageTextStamper.mmToPt(indent)-entry.getTextWidth(doc, number)-PdfPageTextStamper.mmToPt(8); //8 mm gap
			entry.setSpaceX(MARGIN+indent);
			entry.setPos(textPos);
			entry.setText(fitText(doc, entry, e.title, width));
			entry.processPage(doc, page);

			// the whole entry line is clickable and goes to the target page
			double top = ph-y+5.5;
			double bottom = ph-y-13.2;
			PDAnnotationLink link = new PDAnnotationLink();
			link.setRectangle(new PDRectangle(
					(float)margin, (float)bottom, (float)(pw-2*margin), (float)(top-bottom)));
			PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
			bs.setWidth(0);
			link.setBorderStyle(bs);
			link.setPrinted(true);
			PDPageFitWidthDestination dest = new PDPageFitWidthDestination();
			dest.setPage(e.page);
			link.setDestination(dest);
			List<PDAnnotation> annotations = page.getAnnotations();
			annotations.add(link);
			page.setAnnotations(annotations);

			y += m;
		}
		
		PdfaClaim.afterStamp(doc);

		return entries.size();
	}


	
	
	private static void collect(PDDocument doc, PDOutlineNode node, OutlineWalker walker, int level, List<Entry> into) throws IOException
	{
		for (PDOutlineItem item : walker.children(node, level))
		{
			PDPage page = null;
			try
			{
				page = item.findDestinationPage(doc);
			}
			catch (IOException | RuntimeException e)
			{
				//unresolvable destination: leave the page null, the item is skipped
			}
			String title = item.getTitle() == null ? "" : item.getTitle().replaceAll("[\\r\\n\\t]+"," ").trim();
			if (page != null && doc.getPages().indexOf(page) >= 0 && !title.isEmpty())
				into.add(new Entry(title, level, page));
			// Children are collected even if their parent was skipped, so valid nested bookmarks
			// still appear.
			collect(doc, item, walker, level+1, into);
		}
	}


	//effective (rotated) width and height of the page
	private static PDRectangle visualSize(PDPage page)
	{
		PDRectangle box = page.getCropBox();
		int rotation = ((page.getRotation()%360)+360)%360; 
		boolean swap = rotation == 90 || rotation == 270;
		return new PDRectangle(
				swap ? box.getHeight() : box.getWidth(),
				swap ? box.getWidth() : box.getHeight());
	}
	
	
	private static String fitText(PDDocument doc, PdfPageTextStamper stamper, String text, double width) throws IOException
	{
		if (stamper.getTextWidth(doc, text) <= width)
			return text;
		// Cutting by code points keeps surrogate pairs intact.
		int[] cps = text.codePoints().toArray();
		int lo = 0, hi = cps.length; 
		while (lo < hi)
		{
			// The upper middle is used so the search ends when lo is the longest prefix with the
			// ellipsis that fits; lo can reach 0, leaving only the ellipsis.
			int mid = (lo+hi+1)/2;
			String s = new String(cps, 0, mid).trim()+"\u2026";
			if (stamper.getTextWidth(doc, s) <= width)
				lo = mid;
			else
				hi = mid-1;
		}
		return new String(cps, 0, lo).trim()+"\u2026";
	}
}
