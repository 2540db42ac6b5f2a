/*
 * Builds a PDF outline from a JSON array of bookmark objects and sets it as the document catalog's
 * outline. Each object needs a "title" and a destination under "dest" or else "destination". It
 * may also carry a fallback "rdest" and a "children" array that is added recursively beneath it. A
 * string destination becomes a named destination when the document defines that name or no
 * fallback exists; otherwise the array form (page reference, fit type, then numbers) becomes an
 * explicit page destination. The static entry points load a PDF, apply the array and save the
 * result to the output file.
 */
package org.brarilio.tools.commons.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitHeightDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitRectangleDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitWidthDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

public class PdfBookmarksSetter {

	/**
	 * Target document; besides receiving the outline, its page list and object pool resolve page
	 * references in destinations.
	 */
	private PDDocument pdfDoc;

	public PdfBookmarksSetter(PDDocument pdfDoc) {
		this.pdfDoc = pdfDoc;
	}

	/**
	 * The outline is filled completely before it is set, so an exception from any item leaves the
	 * catalog's current outline untouched.
	 */
	public void setBookmarks(JsonArray bookmarks) throws IOException {
		PDDocumentOutline outline = new PDDocumentOutline();
		addOutlineItems(outline, bookmarks, this.pdfDoc);
		this.pdfDoc.getDocumentCatalog().setDocumentOutline(outline);
	}

	private void addOutlineItems(PDOutlineNode parentNode, JsonArray outlineData, PDDocument document) throws IOException {
		for (JsonElement el : outlineData) {
			addOutlineItem(parentNode, el.getAsJsonObject(), document);
		}
	}

	private void addOutlineItem(PDOutlineNode parentNode, JsonObject outlineData, PDDocument document) throws IOException {
		PDOutlineItem outlineItem = new PDOutlineItem();
		// A missing "title" key makes getAsJsonPrimitive return null, and the following call
		// throws.
		outlineItem.setTitle(outlineData.getAsJsonPrimitive("title").getAsString());

		// "dest" takes precedence when both keys are present.
		JsonElement destData = getOne(outlineData, "dest", "destination");

		JsonElement rdestData = outlineData.get("rdest");

		PDDestination destination = toDestination(document, destData, rdestData);
		outlineItem.setDestination(destination);
		// The item is attached before its children are processed, so siblings and nested items
		// keep the JSON array order.
		parentNode.addLast(outlineItem);

		if (outlineData.has("children")) {
			JsonArray children = outlineData.getAsJsonArray("children");
			if (!children.isEmpty()) {
				addOutlineItems(outlineItem, children, document);
			}
		}
	}

	/**
	 * Returns null when the index is past the end, or the element is JSON null, an object, an
	 * array or a non-numeric primitive; callers turn null into -1. For [3,"XYZ",null,700], index 2
	 * gives null, index 3 gives 700 and index 4 gives null.
	 */
	private Number getNumber(JsonArray arr, int index) {
		if (arr.size() <= index) {
			return null;
		}
		JsonElement element = arr.get(index);
		if (!element.isJsonPrimitive()) {
			return null;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (!primitive.isNumber()) {
			return null;
		}
		return primitive.getAsNumber();
	}

	/**
	 * Returns the value of the first key present. A key holding JSON null yields Gson's JsonNull
	 * rather than Java null, so it still ends the search.
	 */
	private JsonElement getOne(JsonObject data, String... keys) {
		for (int i = 0; i < keys.length; i++) {
			JsonElement value = data.get(keys[i]);
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Looks up catalog, name dictionary and Dests name tree in turn, returning false at the first
	 * level that is absent.
	 */
	private boolean namedDestinationExists(PDDocument document, String destName) throws IOException {
		PDDocumentCatalog catalog = document.getDocumentCatalog();
		if (catalog == null) {
			return false;
		}
		PDDocumentNameDictionary names = catalog.getNames();
		if (names == null) {
			return false;
		}
		PDDestinationNameTreeNode dests = names.getDests();
		if (dests == null) {
			return false;
		}
		Map<String, PDPageDestination> namedDestinations = dests.getNames();
		if (namedDestinations == null) {
			return false;
		}
		return namedDestinations.containsKey(destName);
	}

	private PDDestination toDestination(PDDocument document, JsonElement destData, JsonElement rdestData) throws IOException {

		// For a string such as "chap1" with rdest [5,"Fit"], the result is the named destination
		// when "chap1" exists, otherwise the page-5 fit destination.
		if (destData.isJsonPrimitive()) {
			String destName = destData.getAsJsonPrimitive().getAsString();
			boolean destExists = namedDestinationExists(document, destName);
			if (destExists || rdestData == null) {
				return new PDNamedDestination(destName);
			}
			// From here the fallback is read as an array, exactly like an inline array
			// destination.
			destData = rdestData;
		}

		PDPage page = null;

		JsonArray destArrData = destData.getAsJsonArray();

		JsonElement pageData = destArrData.get(0);

		// The page is given either as a 1-based number (1 selects getPage(0)) or as an object
		// {num, gen} naming an indirect object. Any other form leaves page null.
		if (pageData.isJsonPrimitive()) {
			int pageNumber = pageData.getAsJsonPrimitive().getAsInt();
			page = document.getPage(pageNumber - 1);
		} else if (pageData.isJsonObject()) {
			int objNr = pageData.getAsJsonObject().getAsJsonPrimitive("num").getAsInt();
			int genNr = pageData.getAsJsonObject().getAsJsonPrimitive("gen").getAsInt();
			COSObjectKey objectKey = new COSObjectKey(objNr, genNr);
			COSObject obj = document.getDocument().getObjectFromPool(objectKey);
			// The pooled object's dictionary is wrapped as a page, so the reference must point to
			// a page dictionary for the cast to succeed.
			page = new PDPage((COSDictionary) obj.getObject());
		}

		String name = null;

		// The fit type may be a bare string such as "XYZ" or an object such as {"name":"XYZ"}.
		JsonElement nameData = destArrData.get(1);
		if (nameData.isJsonPrimitive()) {
			name = nameData.getAsJsonPrimitive().getAsString();
		} else {
			name = nameData.getAsJsonObject().getAsJsonPrimitive("name").getAsString();
		}

		PDPageDestination dest = null;

		// Missing or non-numeric values are passed as -1, the setters' marker for an unset value.
		// Coordinates are truncated by intValue, so 700.8 becomes 700.
		if ("XYZ".equals(name)) {
			Number left = getNumber(destArrData, 2);
			Number top = getNumber(destArrData, 3);
			Number zoom = getNumber(destArrData, 4);
			PDPageXYZDestination xyzDest = new PDPageXYZDestination();
			xyzDest.setLeft(left == null ? -1 : left.intValue());
			xyzDest.setTop(top == null ? -1 : top.intValue());
			xyzDest.setZoom(zoom == null ? -1 : zoom.floatValue());
			dest = xyzDest;
		} else if ("Fit".equals(name)) {
			PDPageFitDestination fitDest = new PDPageFitDestination();
			dest = fitDest;
		} else if ("FitB".equals(name)) {
			PDPageFitDestination fitDest = new PDPageFitDestination();
			fitDest.setFitBoundingBox(true);
			dest = fitDest;
		} else if ("FitV".equals(name)) {
			Number left = getNumber(destArrData, 2);
			PDPageFitHeightDestination fitDest = new PDPageFitHeightDestination();
			fitDest.setLeft(left == null ? -1 : left.intValue());
			dest = fitDest;
		} else if ("FitBV".equals(name)) {
			Number left = getNumber(destArrData, 2);
			PDPageFitHeightDestination fitDest = new PDPageFitHeightDestination();
			fitDest.setLeft(left == null ? -1 : left.intValue());
			fitDest.setFitBoundingBox(true);
			dest = fitDest;
		} else if ("FitH".equals(name)) {
			Number top = getNumber(destArrData, 2);
			PDPageFitWidthDestination fitDest = new PDPageFitWidthDestination();
			fitDest.setTop(top == null ? -1 : top.intValue());
			dest = fitDest;
		} else if ("FitBH".equals(name)) {
			Number top = getNumber(destArrData, 2);
			PDPageFitWidthDestination fitDest = new PDPageFitWidthDestination();
			fitDest.setTop(top == null ? -1 : top.intValue());
			fitDest.setFitBoundingBox(true);
			dest = fitDest;
		} else if ("FitR".equals(name)) {
			Number left = getNumber(destArrData, 2);
			Number bottom = getNumber(destArrData, 3);
			Number right = getNumber(destArrData, 4);
			Number top = getNumber(destArrData, 5);
			PDPageFitRectangleDestination fitDest = new PDPageFitRectangleDestination();
			fitDest.setLeft(left == null ? -1 : left.intValue());
			fitDest.setBottom(bottom == null ? -1 : bottom.intValue());
			fitDest.setRight(right == null ? -1 : right.intValue());
			fitDest.setTop(top == null ? -1 : top.intValue());
			dest = fitDest;
		} else {
			dest = new PDPageFitDestination();
		}

		// page is null here when the page element was neither a primitive nor an object.
		dest.setPage(page);

		return dest;
	}

	/**
	 * The document is closed by try-with-resources after saving, including when saving throws.
	 */
	public static void setBookmarks(File input, JsonArray bookmarks, File output) throws IOException {
		try (PDDocument doc = Loader.loadPDF(input)) {
			PdfBookmarksSetter bookmarkSetter = new PdfBookmarksSetter(doc);
			bookmarkSetter.setBookmarks(bookmarks);
			doc.save(output);
		}
	}

	/**
	 * The file is decoded as UTF-8, and its top-level JSON value must be an array or
	 * getAsJsonArray throws.
	 */
	public static void setBookmarks(File input, File bookmarks, File output) throws IOException {
		String dataStr = FileUtils.readFileToString(bookmarks, "UTF-8");
		JsonArray bookmarksArray = JsonParser.parseString(dataStr).getAsJsonArray();
		setBookmarks(input, bookmarksArray, output);
	}
}
