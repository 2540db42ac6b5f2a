package org.brarilio.tools.commons.text;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * Splits a logical text into font runs for full Unicode coverage.
 * <p>
 * Every character the primary font cannot show is given to the first fallback
 * font that has it. A run's {@code text} is meant for {@code Run.font} only.
 * Synthetic bold/italic are flagged per run where that font has no real
 * weight/style of its own.
 */
public class FontFallback implements Closeable {

    /** One run: {@code text} to be shown with {@code font} (may differ from the primary font). */
    public static class Run {
        public final StampFont font;
        public final String text;
        public final boolean fakeBold;
        public final boolean fakeItalic;

        Run(StampFont font, String text, boolean fakeBold, boolean fakeItalic) {
            this.font = font;
            this.text = text;
            this.fakeBold = fakeBold;
            this.fakeItalic = fakeItalic;
        }

        @Override
        public String toString() {
            return font.getName() + (fakeBold ? "+B" : "") + (fakeItalic ? "+I" : "") + ":" + text;
        }
    }

    // -- well-known system fallback fonts, in priority order --------------

    /** One logical fallback font; each alternative is tried in order (different
     *  names / file extensions across Windows and Linux distributions). */
    private static class Family {
        final String[] regular;
        final String[] bold;
        Family(String[] regular, String[] bold) {
            this.regular = regular;
            this.bold = bold;
        }
    }

    private static Family fam(String regular, String bold) {   // alternatives joined by "|"
        return new Family(regular.split("\\|"), bold == null ? new String[0] : bold.split("\\|"));
    }

    // Each entry may be "Name.ttf", "Name.otf" or "file.ttc:FontName". Entries
    // are resolved case-insensitively against all system font directories, so
    // both flat layouts (/usr/share/fonts/truetype) and nested ones
    // (/usr/share/fonts/<vendor>/...) match.
    private static final boolean WINDOWS = System.getProperty("os.name", "")
            .toLowerCase().startsWith("windows");

    // A family may name a bold companion; for a bold primary font it is tried
    // before the regular file.
    private static final List<Family> WIN_FIRST = List.of(
            fam("segoeui.ttf", "segoeuib.ttf"),                // UI text / symbols
            fam("arial.ttf", "arialbd.ttf"),
            fam("tahoma.ttf", "tahomabd.ttf"),
            fam("Nirmala.ttc:NirmalaUI|Nirmala.ttf", "Nirmala.ttc:NirmalaUI-Bold|NirmalaB.ttf"),  // Indic scripts
            fam("LeelawUI.ttf", "LeelaUIb.ttf"),               // Thai
            fam("ebrima.ttf", "ebrimabd.ttf"),                 // African scripts
            fam("gadugi.ttf", "gadugib.ttf"),                  // Cherokee, Inuktitut
            fam("mmrtext.ttf", "mmrtextb.ttf"),                // Myanmar
            fam("himalaya.ttf", null),                         // Tibetan
            fam("monbaiti.ttf", null),                         // Mongolian
            fam("msyi.ttf", null),                             // Yi
            fam("javatext.ttf", null),                         // Javanese
            fam("ntailu.ttf", "ntailub.ttf"),                  // New Tai Lue
            fam("taile.ttf", "taileb.ttf"),                    // Tai Le
            fam("phagspa.ttf", "phagspab.ttf")                 // Phags-pa
    );
    private static final List<Family> WIN_ZH_HANS = List.of(
            fam("msyh.ttc:MicrosoftYaHei", "msyhbd.ttc:MicrosoftYaHei-Bold"),
            fam("Deng.ttf", "Dengb.ttf"),
            fam("simhei.ttf", null),
            fam("simsun.ttc", null)                            // last resort: no real bold (synth bold only)
    );
    private static final List<Family> WIN_ZH_HANT = List.of(fam("msjh.ttc", "msjhbd.ttc"), fam("mingliu.ttc", null));
    private static final List<Family> WIN_JA = List.of(
            fam("YuGothM.ttc|YuGothR.ttc", "YuGothB.ttc"),
            fam("meiryo.ttc", "meiryob.ttc"),
            fam("msgothic.ttc", null)
    );
    private static final List<Family> WIN_KO = List.of(fam("malgun.ttf", "malgunbd.ttf"));  // Malgun Gothic
    private static final List<Family> WIN_LAST = List.of(
            fam("seguisym.ttf", null),                         // symbols, arrows, stars
            fam("seguiemj.ttf", null),                         // emoji
            fam("seguihis.ttf", null),                         // historic scripts
            fam("simsunb.ttf", null),                          // CJK extension ideographs
            fam("SimsunExtG.ttf", null)                        // CJK extension ideographs
    );

    private static final List<Family> LINUX_FIRST = List.of(
            fam("DejaVuSans.ttf", "DejaVuSans-Bold.ttf"),      // broad incl. Cyrillic/Greek
            fam("NotoSans-Regular.ttf", "NotoSans-Bold.ttf"),
            fam("LiberationSans-Regular.ttf", "LiberationSans-Bold.ttf"),
            fam("FreeSans.ttf|FreeSans.otf", "FreeSansBold.ttf|FreeSansBold.otf"),
            fam("NotoSansArabic-Regular.ttf", "NotoSansArabic-Bold.ttf"),
            fam("NotoSansHebrew-Regular.ttf", "NotoSansHebrew-Bold.ttf"),
            fam("NotoSansDevanagari-Regular.ttf", "NotoSansDevanagari-Bold.ttf"),
            fam("NotoSansThai-Regular.ttf", "NotoSansThai-Bold.ttf")
    );
    // the Noto CJK collection ships several language faces inside one .ttc
    private static final List<Family> LINUX_ZH_HANS = List.of(
            fam("NotoSansCJK-Regular.ttc:NotoSansCJKsc-Regular", "NotoSansCJK-Bold.ttc:NotoSansCJKsc-Bold"),
            fam("wqy-microhei.ttc", null), fam("wqy-zenhei.ttc", null),
            fam("DroidSansFallbackFull.ttf", null)             // broad CJK fallback where it exists
    );
    private static final List<Family> LINUX_ZH_HANT = List.of(fam("NotoSansCJK-Regular.ttc:NotoSansCJKtc-Regular",
            "NotoSansCJK-Bold.ttc:NotoSansCJKtc-Bold"));
    private static final List<Family> LINUX_JA = List.of(fam("NotoSansCJK-Regular.ttc:NotoSansCJKjp-Regular",
            "NotoSansCJK-Bold.ttc:NotoSansCJKjp-Bold"));
    private static final List<Family> LINUX_KO = List.of(fam("NotoSansCJK-Regular.ttc:NotoSansCJKkr-Regular",
            "NotoSansCJK-Bold.ttc:NotoSansCJKkr-Bold"));
    private static final List<Family> LINUX_LAST = List.of(
            fam("NotoSansSymbols-Regular.ttf", "NotoSansSymbols-Bold.ttf"),    // symbols, dingbats, arrows
            fam("NotoSansSymbols2-Regular.ttf", null),                         // more symbols
            fam("FreeSerif.ttf|FreeSerif.otf", null)                           // wide serif coverage
    );

    /** Directories to search for system fonts (nonexistent ones are simply skipped). */
    public static List<File> systemFontDirs() {
        List<File> dirs = new ArrayList<>();
        if (WINDOWS) {
            String windir = System.getenv("WINDIR");
            dirs.add(new File(windir != null ? windir : "C:\\Windows", "Fonts"));
            String local = System.getenv("LOCALAPPDATA");                       // per-user installs
            if (local != null) {
                dirs.add(new File(local, "Microsoft\\Windows\\Fonts"));
            }
        } else {
            dirs.add(new File("/usr/share/fonts"));
            dirs.add(new File("/usr/local/share/fonts"));
            String home = System.getProperty("user.home");
            if (home != null) {
                dirs.add(new File(home, ".local/share/fonts"));
                dirs.add(new File(home, ".fonts"));
            }
        }
        return dirs;
    }

    // one scan per distinct fontDirs configuration, shared over all instances
    private static final Map<List<File>, Map<String, File>> FILE_INDEX = new HashMap<>();

    private static Map<String, File> fileIndex(List<File> dirs) {
        synchronized (FILE_INDEX) {
            // The list is copied so that a later change to the caller's list cannot change a key
            // already in the map.
            return FILE_INDEX.computeIfAbsent(new ArrayList<>(dirs), d -> {
                Map<String, File> index = new HashMap<>();
                for (File dir : d) {
                    indexDir(dir, index, 0);
                }
                return index;
            });
        }
    }

    private static void indexDir(File dir, Map<String, File> index, int depth) {
        File[] files = dir.listFiles();
        // The depth limit of 8 bounds recursion through symlink loops or very deep trees; an
        // unreadable directory gives null and is skipped.
        if (files == null || depth > 8) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                indexDir(f, index, depth + 1);
            } else if (isFontFile(f)) {
                // The first file found under a lowercased name wins, so directory order in dirs
                // decides between duplicates.
                index.putIfAbsent(f.getName().toLowerCase(Locale.ROOT), f);
            }
        }
    }

    private static boolean isFontFile(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".ttf") || n.endsWith(".otf") || n.endsWith(".ttc") || n.endsWith(".otc");
    }

    private StampFont primary;
    private final List<Closeable> opened = new ArrayList<>();
    private final Map<String, StampFont> faceCache = new HashMap<>();
    // pending candidates as lazy on-demand suppliers, tried in order, resolved ONCE
    private final List<Supplier<StampFont>> candidates = new ArrayList<>();
    private final List<StampFont> resolved = new ArrayList<>();
    private List<File> fontDirs = new ArrayList<>();
    private boolean systemFonts;
    private boolean systemCandidatesBuilt;
    private boolean scanned;                                 // the one allowed scan for stubborn characters
    private int candidatesTried;
    // language for the CJK glyph-variant order (which face is chosen if several
    // cover a codepoint — Han unification resolves per language tag)
    private Locale language = Locale.getDefault();
    // acceptance filter: rejects candidates that cannot actually be drawn
    private Predicate<StampFont> usable = f -> true;
    private final Map<StampFont, Boolean> acceptCache = new HashMap<>();

    public FontFallback(StampFont primary) {
        this.primary = primary;
    }

    public FontFallback() {
    }

    public StampFont getPrimary() {
        return primary;
    }

    public void setPrimary(StampFont primary) {
        this.primary = primary;
    }

    /**
     * Set the language that prefers the CJK glyph VARIANT when several
     * fallback faces cover the same codepoint (Han unification): ja/ko/zh-Hant
     * check the Japanese/Korean/traditional font families first, otherwise the
     * Simplified-Chinese families come first. Defaults to the system locale.
     */
    public void setLanguage(Locale language) {
        if (language != null) {
            this.language = language;
        }
    }

    /**
     * Install an acceptance filter: a candidate is used only if the predicate
     * accepts it. Rejected candidates are skipped and later-priority ones get
     * their chance. {@code null} accepts every font.
     */
    public void setUsable(Predicate<StampFont> usable) {
        // Clearing the cache makes earlier verdicts of the old predicate void for all resolved
        // fonts.
        this.usable = usable != null ? usable : f -> true;
        acceptCache.clear();
    }

    /**
     * Register a fallback font lazily (a file/face is only opened when a
     * character needs a fallback) — first added wins. {@code spec} is
     * "file.ttf" or "file.ttc:FontName", alternatives joined by "|". Resolved
     * case-insensitively against the font directories.
     */
    public void addFallbackFile(String spec) {
        candidates.add(() -> openSpec(spec));
    }

    /** Register a fallback font file (first face of a collection). */
    public void addFallbackFile(File file) {
        candidates.add(() -> openFace(file, null));
    }

    /**
     * Enable fallback to a broad set of well-known system fonts, searched in
     * the default system font directories (see {@link #systemFontDirs()}).
     * They are tried after the fallbacks registered via {@link #addFallbackFile}.
     */
    public void addSystemFonts() {
        addSystemFonts(systemFontDirs());
    }

    /** Enable the system-font fallback, searching the given directories. */
    public void addSystemFonts(List<File> dirs) {
        this.systemFonts = true;
        // The list is copied; later changes to the caller's list have no effect.
        this.fontDirs = new ArrayList<>(dirs);
    }

    /**
     * Open a font file, or the named face of a collection (first face if the
     * name is null or not found). Results, failures included, are cached.
     */
    public StampFont openFace(File file, String faceName) {
        // The face name is part of the key, so different faces from one collection are cached
        // separately; a null name and an empty name share one key.
        String key = file.getAbsolutePath() + ":" + (faceName != null ? faceName : "");
        if (faceCache.containsKey(key)) {
            return faceCache.get(key);
        }
        StampFont face = null;
        try {
            face = openFaceImpl(file, faceName);
        } catch (Exception ignored) {
            // unparseable font -> no face (negative result cached too)
        }
        // Null is stored as well, so a broken file is not parsed again on every lookup.
        faceCache.put(key, face);
        return face;
    }

    private StampFont openFaceImpl(File file, String faceName) throws IOException {
        String n = file.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".ttc") || n.endsWith(".otc")) {
            TrueTypeCollection ttc = new TrueTypeCollection(file);
            // The collection stays open until close() because its faces read from it lazily.
            opened.add(ttc);
            TrueTypeFont ttf = faceName != null ? ttc.getFontByName(faceName) : null;
            if (ttf == null) {
                TrueTypeFont[] first = new TrueTypeFont[1];
                // Takes the first face of the collection when there is no name or the name does
                // not match.
                ttc.processAllFonts(f -> {
                    if (first[0] == null) {
                        first[0] = f;
                    }
                });
                ttf = first[0];
            }
            return ttf == null ? null : StampFont.of(ttf, ttf.getName(), file);
        }
        // parseFontFile() reads the 'OTTO' sfVersion tag itself and dispatches
        // to OTFParser — feeding a CFF/OTF file to TTFParser would fail.
        TrueTypeFont ttf = parseFontFile(file);
        opened.add(ttf);
        return StampFont.of(ttf, ttf.getName(), file);
    }

    private StampFont openSpec(String spec) {
        // Without configured directories the default system directories are indexed, so a spec
        // given to addFallbackFile resolves even without addSystemFonts.
        Map<String, File> index = fileIndex(fontDirs.isEmpty() ? systemFontDirs() : fontDirs);
        for (String part : spec.split("\\|")) {
            String fileName = part;
            String face = null;
            int c = part.indexOf(':');
            // c > 0 requires a nonempty file name before ':'; a leading colon leaves the whole
            // part as the file name.
            if (c > 0) {
                fileName = part.substring(0, c);
                face = part.substring(c + 1);
            }
            File f = index.get(fileName.toLowerCase(Locale.ROOT));
            if (f != null) {
                StampFont sf = openFace(f, face);
                if (sf != null) {
                    return sf;
                }
            }
        }
        return null;
    }

    /**
     * Build the lazy candidate list for the given logical text: the system
     * font families in priority order, with the CJK families in the language's
     * order. For a bold primary font each family's bold files are tried before
     * its regular ones. Nothing is opened unless the text needs it.
     */
    private void buildSystemCandidates(String text) {
        boolean bold = primary.isBold();
        List<List<Family>> cjk = cjkOrder(text);
        List<Family> fams = new ArrayList<>();
        if (WINDOWS) {
            fams.addAll(WIN_FIRST);
            for (List<Family> l : cjk) {
                fams.addAll(l);
            }
            fams.addAll(WIN_LAST);
        } else {
            fams.addAll(LINUX_FIRST);
            for (List<Family> l : cjk) {
                fams.addAll(l);
            }
            fams.addAll(LINUX_LAST);
        }
        for (Family f : fams) {
            if (bold && f.bold.length > 0) {
                // Bold alternatives come first, then the regular ones, all joined into one spec;
                // the first one that opens is used.
                addFallbackFile(String.join("|", f.bold) + "|" + String.join("|", f.regular));
            } else {
                addFallbackFile(String.join("|", f.regular));
            }
        }
    }

    /** CJK Han families in language order (first = preferred glyph variant). */
    private List<List<Family>> cjkOrder(String text) {
        // kana in the text selects Japanese Han forms, hangul Korean forms,
        // before the configured language is considered
        boolean kana = text.codePoints().anyMatch(cp -> (cp >= 0x3040 && cp <= 0x30FF) || (cp >= 0x31F0 && cp <= 0x31FF));
        boolean hangul = text.codePoints().anyMatch(cp -> (cp >= 0xAC00 && cp <= 0xD7AF) || (cp >= 0x1100 && cp <= 0x11FF) || (cp >= 0x3130 && cp <= 0x318F));
        String lang = language.getLanguage();
        String key;
        if (kana || "ja".equals(lang)) {
            key = "ja";
        } else if (hangul || "ko".equals(lang)) {
            key = "ko";
        } else if ("zh".equals(lang) && ("Hant".equals(language.getScript())
                || List.of("TW", "HK", "MO").contains(language.getCountry()))) {
            key = "hant";
        } else {
            key = "hans";
        }
        List<Family> hans = WINDOWS ? WIN_ZH_HANS : LINUX_ZH_HANS;
        List<Family> hant = WINDOWS ? WIN_ZH_HANT : LINUX_ZH_HANT;
        List<Family> ja = WINDOWS ? WIN_JA : LINUX_JA;
        List<Family> ko = WINDOWS ? WIN_KO : LINUX_KO;
        // Every order contains all four CJK lists; only which variant comes first changes.
        return switch (key) {
            case "ja" -> List.of(ja, hans, hant, ko);
            case "ko" -> List.of(ko, hans, hant, ja);
            case "hant" -> List.of(hant, hans, ja, ko);
            default -> List.of(hans, hant, ja, ko);
        };
    }

    private boolean accept(StampFont f) {
        // Identity comparison: a fallback that is the very primary object is never accepted. The
        // usable predicate runs at most once per font until setUsable clears the cache.
        return f != null && f != primary && acceptCache.computeIfAbsent(f, usable::test);
    }

    /**
     * First accepted fallback in priority order covering the codepoint; pulls
     * pending candidates in on demand (resolved once, checked every time).
     */
    private StampFont findFallback(int cp) {
        // Already-opened fallbacks are checked first, in the order they were resolved, so an
        // earlier candidate keeps its priority over one opened later.
        for (StampFont f : resolved) {
            if (f.has(cp) && accept(f)) {
                return f;
            }
        }
        while (candidatesTried < candidates.size()) {
            // The index advances before the supplier runs, so a candidate that returns null or
            // throws inside openFace is never asked again.
            StampFont f = candidates.get(candidatesTried++).get();
            // Suppliers for different specs can return the same cached face; the contains check
            // keeps resolved free of duplicates.
            if (f != null && f != primary && !resolved.contains(f)) {
                resolved.add(f);
                if (f.has(cp) && accept(f)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * LAST RESORT: parse the indexed font files after all — ONCE — for the
     * characters no fallback covers yet. Files are visited in order of their
     * lowercased names; every face that covers some missing character and is
     * accepted becomes a fallback.
     */
    private void scan(Set<Integer> missing) {
        scanned = true;
        Map<String, File> index = fileIndex(fontDirs.isEmpty() ? systemFontDirs() : fontDirs);
        List<String> names = new ArrayList<>(index.keySet());
        // Sorting the lowercased names fixes the scan order, so the same text gets the same fonts
        // from run to run whatever order the directory listing uses.
        names.sort(null);
        for (String name : names) {
            // Stops as soon as every missing character is covered, so later files are never
            // parsed.
            if (missing.isEmpty()) {
                break;
            }
            File file = index.get(name);
            // The key matches openFace's key for a null face name. Files opened by a candidate
            // with a named face use a different key and are parsed again here.
            if (faceCache.containsKey(file.getAbsolutePath() + ":")) {
                continue;                      // already tried by the candidate round
            }
            Closeable keep = null;
            try {
                List<TrueTypeFont> fonts = new ArrayList<>();
                if (name.endsWith(".ttc") || name.endsWith(".otc")) {
                    TrueTypeCollection ttc = new TrueTypeCollection(file);
                    keep = ttc;
                    ttc.processAllFonts(fonts::add);
                } else {
                    // parseFontFile() reads the 'OTTO' sfVersion tag itself and
                    // dispatches to OTFParser, so CFF-based fonts are read too
                    TrueTypeFont ttf = parseFontFile(file);
                    keep = ttf;
                    fonts.add(ttf);
                }
                boolean used = false;
                for (TrueTypeFont ttf : fonts) {
                    StampFont sf = StampFont.of(ttf, ttf.getName(), file);
                    // covers removes every codepoint the face has; the snapshot allows the set to
                    // be restored if the face is then rejected.
                    Set<Integer> before = new LinkedHashSet<>(missing);
                    if (covers(sf, missing) && accept(sf)) {
                        resolved.add(sf);
                        used = true;
                    } else {
                        // nothing new or rejected: restore the missing set
                        missing.clear();
                        missing.addAll(before);
                    }
                }
                // Only a file that gave at least one accepted face stays open until close(); all
                // others are closed in finally.
                if (used) {
                    opened.add(keep);
                    keep = null;
                }
            } catch (Exception ignored) {
                // unparseable file — skip
            } finally {
                if (keep != null) {
                    try {
                        keep.close();
                    } catch (IOException ignored) {
                        // best effort
                    }
                }
            }
        }
    }

    /**
     * Parse a single font file, dispatching by the 'OTTO' sfVersion tag:
     * OpenType-CFF files go through the OTFParser, everything else through the
     * TTFParser. The random-access file is closed again on failure.
     */
    private static TrueTypeFont parseFontFile(File file) throws IOException {
        RandomAccessReadBufferedFile raf = new RandomAccessReadBufferedFile(file);
        try {
            byte[] tag = new byte[4];
            raf.read(tag);
            raf.seek(0);
            // A short or empty file leaves the buffer zeroed; that gives no match and the TTF
            // parser is used, which then raises the error.
            boolean otto = tag[0] == 'O' && tag[1] == 'T' && tag[2] == 'T' && tag[3] == 'O';
            return otto ? new OTFParser().parse(raf)
                    : new TTFParser().parse(raf);
        } catch (IOException | RuntimeException e) {
            // The reader is closed only on failure; on success the returned font owns it, and
            // callers add that font to opened.
            raf.close();
            throw e;
        }
    }

    private static boolean covers(StampFont f, Set<Integer> missing) {
        boolean any = false;
        for (Integer cp : new ArrayList<>(missing)) {
            if (f.has(cp)) {
                missing.remove(cp);
                any = true;
            }
        }
        return any;
    }

    /**
     * Split the logical text into runs, each drawn with a single font. Text
     * that needs shaping is brought into visual order first; shaped
     * presentation forms are only used if some available font covers them.
     * Characters no font covers become '?' in the primary font.
     */
    public List<Run> split(String logical) {
        // Candidates are built from the first text only, so the CJK order chosen by its kana or
        // hangul stays fixed for all later calls on this instance.
        if (systemFonts && !systemCandidatesBuilt) {
            systemCandidatesBuilt = true;
            buildSystemCandidates(logical);
        }
        String visual = logical;
        if (BidiText.needsShaping(logical)) {
            // use presentation forms only if the primary or a fallback font
            // covers every one of them; otherwise degrade to an unshaped
            // visual string
            String shaped = BidiText.shape(logical);
            boolean shapeOk = true;
            for (int i = 0; i < shaped.length() && shapeOk; i++) {
                char c = shaped.charAt(i);
                // These two ranges are the Arabic presentation forms blocks that shaping produces.
                // Other characters in the shaped string do not decide shapeOk.
                if ((c >= 0xFB50 && c <= 0xFDFF) || (c >= 0xFE70 && c <= 0xFEFF)) {
                    // findFallback here may open candidates early; the fonts it resolves stay
                    // cached for the split below.
                    shapeOk = primary.has(c) || findFallback(c) != null;
                }
            }
            visual = BidiText.visual(logical, shapeOk);
        }

        // one-time scan of all font files, only if the text contains
        // characters that neither the primary nor any candidate covers
        if (systemFonts && !scanned) {
            Set<Integer> missing = new LinkedHashSet<>();
            visual.codePoints()
                    .filter(cp -> !IgnorableChars.isDefaultIgnorable(cp))        // ignorable characters are never missing
                    .filter(cp -> !primary.has(cp) && findFallback(cp) == null)
                    .forEach(missing::add);
            if (!missing.isEmpty()) {
                scan(missing);
            }
        }

        // synthetic weight/style: a fallback run is flagged only if the primary
        // font is bold/italic and the fallback's own face is not
        boolean pBold = primary.isBold();
        boolean pItalic = primary.isItalic();
        // text that needs shaping keeps its shaping controls (e.g. ZWJ,
        // variation selectors); all other default-ignorable characters are dropped
        boolean keepShapingControls = StampFont.needsShaping(visual);
        List<Run> runs = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // shaping controls before the first real character are held back here
        // and prepended to the first run
        StringBuilder leading = new StringBuilder();
        StampFont runFont = null;
        StampFont lastFallback = null;        // sticky: the last used fallback is preferred for following characters
        int offset = 0;
        while (offset < visual.length()) {
            int cp = visual.codePointAt(offset);
            offset += Character.charCount(cp);
            if (IgnorableChars.isDefaultIgnorable(cp)) {
                if (keepShapingControls && IgnorableChars.isShapingControl(cp)) {
                    (runFont != null ? sb : leading).appendCodePoint(cp);
                }
                continue;
            }
            StampFont f;
            if (primary.has(cp)) {
                f = primary;
            } else if (lastFallback != null && lastFallback.has(cp)) {
                // keeps e.g. combining marks in the run of the fallback in use
                f = lastFallback;
            } else {
                f = findFallback(cp);
                if (f != null) {
                    lastFallback = f;
                }
            }
            if (f == null) {
                // nothing covers it: draw '?' with the primary font
                f = primary;
                // The '?' is assumed to be present in the primary font; it is not checked.
                cp = '?';
            }
            // font change: close the current run
            if (f != runFont && sb.length() > 0) {
                runs.add(run(runFont, sb.toString(), pBold, pItalic));
                sb.setLength(0);
            }
            if (runFont == null) {
                // leading controls join the first real run
                sb.append(leading);
            }
            runFont = f;
            sb.appendCodePoint(cp);
        }
        if (sb.length() > 0) {
            runs.add(run(runFont, sb.toString(), pBold, pItalic));
        }
        return runs;
    }

    private Run run(StampFont f, String text, boolean pBold, boolean pItalic) {
        // Primary runs are never flagged; the synthetic flags apply to fallback faces only.
        if (f == primary) {
            return new Run(f, text, false, false);
        }
        return new Run(f, text, pBold && !f.isBold(), pItalic && !f.isItalic());
    }

    @Override
    public void close() {
        for (Closeable c : opened) {
            try {
                c.close();
            } catch (IOException ignored) {
                // best effort
            }
        }
        opened.clear();
    }
}
