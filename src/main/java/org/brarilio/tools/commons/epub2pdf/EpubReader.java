package org.brarilio.tools.commons.epub2pdf;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.brarilio.tools.commons.UnsupportedFileFormatException;

/**
 * Parses an EPUB's structure without any PDF knowledge: locates the OPF via
 * {@code container.xml}, reads the manifest, the reading order (spine) and the
 * table of contents (EPUB 3 nav document, falling back to the EPUB 2 NCX).
 *
 * <p>Stateless and reusable; manifest paths are resolved relative to the OPF's
 * directory (the EPUB base) through {@link #resolve} and {@link #percentDecode}
 * and validated to stay inside the extraction directory.
 */
final class EpubReader {

	private static final Logger LOG = Logger.getLogger(EpubReader.class.getName());
	/** IDPF font obfuscation algorithm. */
	static final String IDPF_OBFUSCATION = "http://www.idpf.org/2008/embedding";
	/** Adobe font obfuscation algorithm. */
	static final String ADOBE_OBFUSCATION = "http://ns.adobe.com/pdf/enc#RC";

	/**
	 * Only static methods exist; the private constructor keeps the class from being instantiated.
	 */
	private EpubReader() {
	}

	/**
	 * A limit of -1 means unlimited, because unzipEntry only enforces the cap when maxBytes is
	 * zero or more.
	 */
	static EpubModel read(File epub, File extractDir) throws IOException {
		return read(epub, extractDir, -1);
	}

	static EpubModel read(File epub, File extractDir, long uncompressedSizeLimit) throws IOException {
		extractDir.mkdirs();
		try {
			unzip(epub, extractDir, uncompressedSizeLimit);
		} catch (ZipException | EOFException e) {
			throw new EpubDamagedException("EPUB is not a readable ZIP archive: " + e.getMessage(), e);
		}

		File container = new File(extractDir, "META-INF/container.xml");
		if (!container.isFile()) {
			throw new EpubDamagedException("not an EPUB: META-INF/container.xml is missing");
		}

		EpubModel model = new EpubModel();
		model.rootDir = extractDir;
		String opfPath = readOpfPath(container);
		if (opfPath == null) {
			throw new EpubDamagedException("EPUB container has no OPF rootfile");
		}
		model.opfFile = new File(extractDir, opfPath);
		// Containment is tested before existence, so a path such as ../x.opf is reported as an
		// unsupported format rather than a missing file.
		if (!isInside(extractDir, model.opfFile)) {
			throw new UnsupportedFileFormatException("EPUB OPF path leaves the book: " + opfPath);
		}
		if (!model.opfFile.isFile()) {
			throw new EpubDamagedException("EPUB OPF not found: " + opfPath);
		}
		// Manifest hrefs in parseOpf are resolved against this directory, not against the
		// extraction root.
		model.opfBaseDir = model.opfFile.getParentFile();

		/* encryption.xml with a non-obfuscation algorithm  == DRM, refuse
		   outright; with obfuscation markers only (IDPF/Adobe font mangling)
		   == deobfuscate in place */
		File encryption = new File(extractDir, "META-INF/encryption.xml");
		if (encryption.isFile()) {
			handleEncryption(encryption, extractDir, model.opfFile);
		}

		parseOpf(model);
		if (model.spine.isEmpty()) {
			throw new EpubDamagedException("EPUB spine is empty; nothing to render");
		}
		return model;
	}

	/** Deobfuscates fonts per encryption.xml; throws for real DRM. */
	static void handleEncryption(File encryptionXml, File rootDir, File opfFile) throws IOException {
		// First pass only classifies entries, and any key or unknown algorithm throws before a
		// single file is touched. This means no font is rewritten in a book that is refused as
		// DRM.
		org.dom4j.Element root = parseXml(encryptionXml);
		List<String[]> obfuscated = new ArrayList<>();
		for (org.dom4j.Element el : descendants(root)) {
			String name = el.getName();
			if ("EncryptedKey".equals(name)) {
				throw drm("encryption.xml holds an encrypted key");
			}
			if (!"EncryptedData".equals(name)) {
				continue;
			}
			org.dom4j.Element method = firstDescendant(el, "EncryptionMethod");
			org.dom4j.Element ref = firstDescendant(el, "CipherReference");
			String algorithm = method == null ? null : method.attributeValue("Algorithm");
			String uri = ref == null ? null : ref.attributeValue("URI");
			if (uri == null || (!IDPF_OBFUSCATION.equals(algorithm)
					&& !ADOBE_OBFUSCATION.equals(algorithm))) {
				throw drm("encryption algorithm " + algorithm + " for " + uri);
			}
			// Each pair holds {algorithm, CipherReference URI}.
			obfuscated.add(new String[]{algorithm, uri});
		}
		if (obfuscated.isEmpty()) {
			return;
		}
		String uid = uniqueIdentifier(opfFile);
		for (String[] o : obfuscated) {
			// CipherReference URIs are resolved from the extraction root, unlike manifest hrefs.
			// Entries outside the root or with no extracted file are skipped silently.
			File font = new File(rootDir, percentDecode(o[1]));
			if (!isInside(rootDir, font) || !font.isFile()) {
				continue;
			}
			byte[] key = IDPF_OBFUSCATION.equals(o[0]) ? idpfKey(uid) : adobeKey(uid);
			// A null key means the identifier was absent or not usable for this algorithm, and the
			// font is left as it is.
			if (key == null) {
				LOG.log(Level.FINE, "no key to deobfuscate font {0}", o[1]);
				continue;
			}
			// The IDPF branch mangles the first 1040 bytes and the Adobe branch the first 1024.
			deobfuscate(font, key, IDPF_OBFUSCATION.equals(o[0]) ? 1040 : 1024);
		}
	}

	/**
	 * Returns instead of throwing, so callers write throw drm(...). The detail goes only to the
	 * log; the exception carries no message.
	 */
	private static EpubDrmException drm(String detail) {
		LOG.log(Level.FINE, "EPUB DRM: {0}", detail);
		return new EpubDrmException();
	}

	/** The dc:identifier referenced by the unique-identifier attribute. */
	static String uniqueIdentifier(File opfFile) throws IOException {
		org.dom4j.Element pkg = parseXml(opfFile);
		String idRef = pkg.attributeValue("unique-identifier");
		org.dom4j.Element metadata = child(pkg, "metadata");
		org.dom4j.Element first = null;
		for (org.dom4j.Element e : metadata == null ? new ArrayList<org.dom4j.Element>()
				: children(metadata, "identifier")) {
			if (first == null) {
				first = e;
			}
			if (idRef != null && idRef.equals(e.attributeValue("id"))) {
				return e.getStringValue();
			}
		}
		return first == null ? null : first.getStringValue();
	}

	/** IDPF key: SHA-1 of the unique identifier with whitespace removed. */
	static byte[] idpfKey(String uid) {
		if (uid == null || uid.isBlank()) {
			return null;
		}
		try {
			// Only spaces, tabs, CR and LF are removed, so "urn:isbn: 978 1" becomes
			// "urn:isbn:9781"; SHA-1 then yields a 20-byte key.
			String clean = uid.replaceAll("[ \\t\\r\\n]", "");
			return MessageDigest.getInstance("SHA-1").digest(clean.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}

	/** Adobe key: the 16 bytes of the urn:uuid: GUID in declaration order. */
	static byte[] adobeKey(String uid) {
		if (uid == null) {
			return null;
		}
		// Given "urn:uuid:" plus a hyphenated GUID, the prefix is stripped case-insensitively and
		// the hyphens are removed. Anything not exactly 32 hex digits, such as an ISBN, yields
		// null.
		String hex = uid.trim().replaceFirst("(?i)^urn:uuid:", "").replace("-", "");
		if (!hex.matches("[0-9a-fA-F]{32}")) {
			return null;
		}
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Byte i comes from hex pair i, so "ab" becomes 0xAB, stored as -85 in a signed byte.
			key[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return key;
	}

	/** XOR the first length bytes with the key, repeated cyclically. */
	static void deobfuscate(File file, byte[] key, int length) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		// Files shorter than length are processed in full. With the callers' keys the cycle is
		// exact: 1040 is 52 rounds of 20 bytes, and 1024 is 64 rounds of 16.
		int n = Math.min(length, data.length);
		for (int i = 0; i < n; i++) {
			data[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		Files.write(file.toPath(), data);
	}

	/**
	 * Pre-order depth-first list of all elements below root, excluding root itself.
	 */
	private static List<org.dom4j.Element> descendants(org.dom4j.Element root) {
		List<org.dom4j.Element> out = new ArrayList<>();
		for (Object o : root.elements()) {
			org.dom4j.Element e = (org.dom4j.Element) o;
			out.add(e);
			out.addAll(descendants(e));
		}
		return out;
	}

	// ---------------------------------------------------------------------
	// container.xml / OPF / navigation
	// ---------------------------------------------------------------------

	private static String readOpfPath(File container) throws IOException {
		org.dom4j.Element root = parseXml(container);
		// Only the first rootfile in document order is used; any others are ignored. full-path is
		// relative to the extraction root.
		org.dom4j.Element rootfile = firstDescendant(root, "rootfile");
		if (rootfile == null) {
			return null;
		}
		String fullPath = rootfile.attributeValue("full-path");
		return fullPath == null ? null : percentDecode(fullPath);
	}

	private static void parseOpf(EpubModel model) throws IOException {
		org.dom4j.Element pkg = parseXml(model.opfFile);

		// manifest: id -> resolved file + media type + properties
		Map<String, ManifestItem> byId = new HashMap<>();
		org.dom4j.Element manifest = child(pkg, "manifest");
		if (manifest != null) {
			for (org.dom4j.Element item : children(manifest, "item")) {
				ManifestItem mi = new ManifestItem();
				mi.id = item.attributeValue("id");
				mi.href = item.attributeValue("href");
				mi.mediaType = item.attributeValue("media-type");
				mi.properties = item.attributeValue("properties");
				// Items lacking id or href are dropped. A repeated id overwrites the earlier item
				// in byId.
				if (mi.id == null || mi.href == null) {
					continue;
				}
				mi.file = resolve(model.opfBaseDir, mi.href);
				// Items resolving outside the root are left out of byId, so spine and TOC lookups
				// can never reach them.
				if (isInside(model.rootDir, mi.file)) {
					byId.put(mi.id, mi);
				}
			}
		}

		// metadata
		org.dom4j.Element metadata = child(pkg, "metadata");
		if (metadata != null) {
			// Only the first title, creator and language child is taken. textOf collapses
			// whitespace and gives null for blank text.
			model.title = textOf(child(metadata, "title"));
			model.creator = textOf(child(metadata, "creator"));
			model.language = textOf(child(metadata, "language"));
			for (org.dom4j.Element meta : children(metadata, "meta")) {
				String prop = meta.attributeValue("property");
				if ("rendition:layout".equals(prop)
						&& "pre-paginated".equals(trim(meta.getText()))) {
					model.fixedLayout = true;
				}
			}
		}

		// spine: reading order
		org.dom4j.Element spine = child(pkg, "spine");
		// The spine toc attribute names the NCX manifest id used as the EPUB 2 fallback.
		String ncxId = spine == null ? null : spine.attributeValue("toc");
		if (spine != null) {
			for (org.dom4j.Element ref : children(spine, "itemref")) {
				String idref = ref.attributeValue("idref");
				ManifestItem mi = idref == null ? null : byId.get(idref);
				// Itemrefs pointing at unknown or filtered ids or at missing files are skipped. If
				// all are skipped, read throws for an empty spine.
				if (mi == null || mi.file == null || !mi.file.isFile()) {
					continue;
				}
				EpubModel.SpineItem si = new EpubModel.SpineItem();
				si.idref = idref;
				si.file = mi.file;
				si.fixedLayout = layoutForItem(model.fixedLayout, ref.attributeValue("properties"));
				model.spine.add(si);
			}
		}

		parseToc(model, byId, ncxId);
	}

	/** itemref-level rendition:layout-* properties override the book default. */
	private static boolean layoutForItem(boolean bookDefault, String properties) {
		// Substring tests with pre-paginated checked first, so "rendition:layout-reflowable
		// page-spread-left" gives false and a value naming both gives true.
		if (properties == null) {
			return bookDefault;
		}
		if (properties.contains("rendition:layout-pre-paginated")) {
			return true;
		}
		if (properties.contains("rendition:layout-reflowable")) {
			return false;
		}
		return bookDefault;
	}

	private static void parseToc(EpubModel model, Map<String, ManifestItem> byId, String ncxId) {
		// EPUB 3: manifest item carrying the "nav" property
		ManifestItem navItem = null;
		// contains is a case-insensitive substring test. byId is a HashMap, so when several items
		// match, which one is picked is unspecified.
		for (ManifestItem mi : byId.values()) {
			if (mi.properties != null && contains(mi.properties, "nav")) {
				navItem = mi;
				break;
			}
		}
		try {
			if (navItem != null && navItem.file.isFile()) {
				parseNav(model, navItem.file);
				// An empty nav result falls through to the NCX instead of leaving the book without
				// a TOC.
				if (!model.toc.isEmpty()) {
					return;
				}
			}
		} catch (Exception e) {
			LOG.log(Level.FINE, "EPUB 3 nav parse failed; trying NCX", e);
			// Clearing drops any partial nav entries so they never mix with NCX entries.
			model.toc.clear();
		}
		// EPUB 2 fallback: spine toc attribute or a manifest NCX item
		ManifestItem ncx = ncxId == null ? null : byId.get(ncxId);
		if (ncx == null) {
			for (ManifestItem mi : byId.values()) {
				if ("application/x-dtbncx+xml".equals(mi.mediaType)) {
					ncx = mi;
					break;
				}
			}
		}
		try {
			if (ncx != null && ncx.file != null && ncx.file.isFile()) {
				parseNcx(model, ncx.file);
			}
		} catch (Exception e) {
			LOG.log(Level.FINE, "EPUB 2 NCX parse failed; TOC omitted", e);
			// A broken NCX is not fatal; the model just has an empty TOC.
			model.toc.clear();
		}
	}

	private static void parseNav(EpubModel model, File navFile) throws IOException {
		org.dom4j.Element root = parseXml(navFile);
		// Nav hrefs are relative to the nav document's own directory, not the OPF directory.
		File base = navFile.getParentFile();
		org.dom4j.Element tocNav = findTocNav(root);
		if (tocNav == null) {
			return;
		}
		// Only the first ol directly under the toc nav is read.
		org.dom4j.Element ol = child(tocNav, "ol");
		if (ol != null) {
			model.toc.addAll(parseNavList(ol, base));
		}
	}

	/** nav[@epub:type="toc"] anywhere in the document (no namespace binding needed). */
	private static org.dom4j.Element findTocNav(org.dom4j.Element el) {
		// A nav with no type attribute is also accepted, so the first untyped or toc-typed nav in
		// document order wins.
		if ("nav".equals(el.getName())) {
			String type = attrByLocalName(el, "type");
			if (type == null || contains(type, "toc")) {
				return el;
			}
		}
		for (Object o : el.elements()) {
			org.dom4j.Element f = findTocNav((org.dom4j.Element) o);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static List<EpubModel.TocEntry> parseNavList(org.dom4j.Element ol, File base) {
		List<EpubModel.TocEntry> out = new ArrayList<>();
		for (org.dom4j.Element li : children(ol, "li")) {
			// The search skips nested ol elements, so a label is never taken from a child entry.
			// An a is preferred over a span.
			org.dom4j.Element a = firstDescendantWithin(li, "a", "ol");
			org.dom4j.Element span = a == null ? firstDescendantWithin(li, "span", "ol") : null;
			EpubModel.TocEntry entry = new EpubModel.TocEntry();
			if (a != null) {
				entry.label = trim(a.getStringValue());
				String href = a.attributeValue("href");
				entry.targetFile = href == null ? null : resolveHrefNoAnchor(base, href);
			} else if (span != null) {
				entry.label = trim(span.getStringValue());
			} else {
				// An li with neither an a nor a span is dropped together with its nested list.
				continue;
			}
			org.dom4j.Element childOl = child(li, "ol");
			if (childOl != null) {
				entry.children.addAll(parseNavList(childOl, base));
			}
			// Entries with blank labels are discarded along with any children already parsed into
			// them.
			if (entry.label != null && !entry.label.isEmpty()) {
				out.add(entry);
			}
		}
		return out;
	}

	private static void parseNcx(EpubModel model, File ncxFile) throws IOException {
		org.dom4j.Element root = parseXml(ncxFile);
		File base = ncxFile.getParentFile();
		// Only the first navMap is read; navPoints nest recursively through parseNavPoints.
		org.dom4j.Element navMap = firstDescendant(root, "navMap");
		if (navMap != null) {
			model.toc.addAll(parseNavPoints(navMap, base));
		}
	}

	private static List<EpubModel.TocEntry> parseNavPoints(org.dom4j.Element parent, File base) {
		List<EpubModel.TocEntry> out = new ArrayList<>();
		for (org.dom4j.Element np : children(parent, "navPoint")) {
			EpubModel.TocEntry entry = new EpubModel.TocEntry();
			org.dom4j.Element navLabel = child(np, "navLabel");
			org.dom4j.Element text = navLabel == null ? null : child(navLabel, "text");
			entry.label = text == null ? null : trim(text.getStringValue());
			org.dom4j.Element content = child(np, "content");
			String src = content == null ? null : content.attributeValue("src");
			entry.targetFile = src == null ? null : resolveHrefNoAnchor(base, src);
			// Children are parsed before the label check, but an unlabelled navPoint still
			// discards them.
			entry.children.addAll(parseNavPoints(np, base));
			if (entry.label != null && !entry.label.isEmpty()) {
				out.add(entry);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------------
	// infrastructure
	// ---------------------------------------------------------------------

	private static void unzip(File zip, File destDir, long maxBytes) throws IOException {
		// The canonical root resolves symlinks and .., so each entry's canonical path can be
		// compared against it.
		Path destRoot = destDir.getCanonicalFile().toPath();
		// A one-element array lets every unzipEntry call add to the same running total. The cap
		// therefore applies to all entries together, not per entry.
		long[] total = {0};
		byte[] buf = new byte[65536];
		ZipFile zf;
		try {
			zf = new ZipFile(zip);
		} catch (ZipException e) {
			/* ZipFile needs a readable central directory; ZipInputStream
			   scans the local file headers instead */
			LOG.log(Level.FINE,
					"No readable central directory, reading the zip as a stream: " + zip.getName(), e);
			try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
				ZipEntry entry;
				// A ZipException thrown here propagates to read, which reports it as a damaged
				// EPUB.
				while ((entry = zis.getNextEntry()) != null) {
					unzipEntry(entry, zis, destDir, destRoot, buf, total, maxBytes);
					zis.closeEntry();
				}
			}
			return;
		}
		try (zf) {
			for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				// Directories get a null stream; unzipEntry returns for them before reading.
				try (InputStream in = e.isDirectory() ? null : zf.getInputStream(e)) {
					unzipEntry(e, in, destDir, destRoot, buf, total, maxBytes);
				}
			}
		}
	}

	private static void unzipEntry(ZipEntry e, InputStream in, File destDir, Path destRoot,
			byte[] buf, long[] total, long maxBytes) throws IOException {
		File out = new File(destDir, e.getName());
		// Names such as ../evil are rejected before any directory or file is created.
		if (!out.getCanonicalFile().toPath().startsWith(destRoot)) {
			throw new IOException("illegal zip entry (path traversal): " + e.getName());
		}
		if (e.isDirectory()) {
			out.mkdirs();
			return;
		}
		File parent = out.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (OutputStream os = Files.newOutputStream(out.toPath())) {
			// Counts decompressed bytes actually read, not the entry's declared size. The check
			// precedes the write, so with a limit of 100 and two 64-byte chunks, 64 bytes are
			// written before the exception.
			for (int n; (n = in.read(buf)) > 0;) {
				total[0] += n;
				if (maxBytes >= 0 && total[0] > maxBytes) {
					throw new EpubTooLargeException(maxBytes);
				}
				os.write(buf, 0, n);
			}
		}
	}

	private static org.dom4j.Element parseXml(File file) throws IOException {
		org.dom4j.io.SAXReader reader = new org.dom4j.io.SAXReader();

		/* prevent XML External Entity (XXE) attacks */
		setFeatureQuietly(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		setFeatureQuietly(reader, "http://xml.org/sax/features/validation", false);
		setFeatureQuietly(reader, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureQuietly(reader, "http://xml.org/sax/features/external-parameter-entities", false);

		/* never fetch resources referenced by the XML */
		reader.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));

		try (InputStream in = Files.newInputStream(file.toPath())) {
			// The root element is returned. Parse failures become IOException naming the file,
			// which parseToc catches and read propagates.
			org.dom4j.Document doc = reader.read(in);
			return doc.getRootElement();
		} catch (org.dom4j.DocumentException e) {
			throw new IOException("XML parse error in " + file.getName() + ": " + e.getMessage(), e);
		}
	}

	private static void setFeatureQuietly(org.dom4j.io.SAXReader reader, String feature, boolean value) {
		try {
			reader.setFeature(feature, value);
		} catch (Exception e) {
			/* not supported by this XML parser; depend on entityResolver */
		}
	}

	/**
	 * First direct child with that local name, ignoring namespace. A null parent gives null, so
	 * calls can be chained.
	 */
	private static org.dom4j.Element child(org.dom4j.Element parent, String localName) {
		if (parent == null) {
			return null;
		}
		for (Object o : parent.elements()) {
			org.dom4j.Element e = (org.dom4j.Element) o;
			if (e.getName().equals(localName)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Collects every direct child in document order. It returns an empty list, never null.
	 */
	private static List<org.dom4j.Element> children(org.dom4j.Element parent, String localName) {
		List<org.dom4j.Element> r = new ArrayList<>();
		if (parent != null) {
			for (Object o : parent.elements()) {
				org.dom4j.Element e = (org.dom4j.Element) o;
				if (e.getName().equals(localName)) {
					r.add(e);
				}
			}
		}
		return r;
	}

	private static org.dom4j.Element firstDescendant(org.dom4j.Element root, String localName) {
		// The root itself counts as a match, unlike descendants and firstDescendantWithin. The
		// search is pre-order depth-first.
		if (root.getName().equals(localName)) {
			return root;
		}
		for (Object o : root.elements()) {
			org.dom4j.Element f = firstDescendant((org.dom4j.Element) o, localName);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** First descendant element, not recursing into elements named stopAt. */
	private static org.dom4j.Element firstDescendantWithin(org.dom4j.Element root,
			String localName, String stopAt) {
		// The name match is tested before stopAt, so an element named localName is found even if
		// it is also a stopAt. Subtrees under stopAt are never searched.
		for (Object o : root.elements()) {
			org.dom4j.Element e = (org.dom4j.Element) o;
			if (e.getName().equals(localName)) {
				return e;
			}
			if (e.getName().equals(stopAt)) {
				continue;
			}
			org.dom4j.Element f = firstDescendantWithin(e, localName, stopAt);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static String attrByLocalName(org.dom4j.Element el, String localName) {
		// Matches by local name in any namespace, so both epub:type and a plain type attribute are
		// found.
		for (Object o : el.attributes()) {
			org.dom4j.Attribute a = (org.dom4j.Attribute) o;
			if (a.getName().equals(localName)) {
				return a.getValue();
			}
		}
		return null;
	}

	private static String textOf(org.dom4j.Element el) {
		return el == null ? null : trim(el.getStringValue());
	}

	static boolean isInside(File root, File file) {
		try {
			// Path.startsWith compares whole name elements, so /tmp/book2 is not inside /tmp/book.
			// Both paths are canonicalized first.
			return file.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath());
		} catch (IOException e) {
			// A path that cannot be canonicalized is treated as outside, which makes callers skip
			// or reject it.
			return false;
		}
	}

	private static File resolve(File baseDir, String href) {
		// Unlike resolveHrefNoAnchor, any #fragment is kept as part of the file name.
		return new File(baseDir, percentDecode(href));
	}

	private static File resolveHrefNoAnchor(File baseDir, String href) {
		// "ch1.xhtml#sec2" resolves to ch1.xhtml; "#sec2" alone yields a null target.
		String path = href;
		int hash = path.indexOf('#');
		if (hash >= 0) {
			path = path.substring(0, hash);
		}
		if (path.isEmpty()) {
			return null; /* pure in-document anchor */
		}
		return new File(baseDir, percentDecode(path));
	}

	/** Decodes %XX escapes as UTF-8 bytes; other characters pass through unchanged. */
	private static String percentDecode(String s) {
		// Strings without % are returned as they are.
		if (s.indexOf('%') < 0) {
			return s;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Both hex digits must exist and be valid. So "%zz" and a trailing "%2" pass through
			// literally, while "caf%C3%A9" decodes the two bytes as one UTF-8 character.
			if (c == '%' && i + 2 < s.length()) {
				int hi = Character.digit(s.charAt(i + 1), 16);
				int lo = Character.digit(s.charAt(i + 2), 16);
				if (hi >= 0 && lo >= 0) {
					bos.write((hi << 4) + lo);
					i += 2;
					continue;
				}
			}
			byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
			bos.write(b, 0, b.length);
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean contains(String haystack, String needle) {
		// Case-insensitive, so "NAV" in properties matches "nav".
		return haystack != null && (" " + haystack.toLowerCase(Locale.ROOT) + " ")
				.contains(needle.toLowerCase(Locale.ROOT));
	}

	private static String trim(String s) {
		if (s == null) {
			return null;
		}
		// Runs of whitespace collapse to one space, so " Chapter\n  One " becomes "Chapter One". A
		// blank result is null, which callers treat as no label.
		s = s.replaceAll("\\s+", " ").trim();
		return s.isEmpty() ? null : s;
	}

	/** Manifest entry. */
	private static final class ManifestItem {
		String id;
		String href;
		String mediaType;
		String properties;
		/**
		 * Resolved from href against the OPF directory. Items stored in byId always lie inside the
		 * extraction root.
		 */
		File file;
	}
}
