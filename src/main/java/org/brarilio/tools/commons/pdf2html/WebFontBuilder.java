package org.brarilio.tools.commons.pdf2html;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDVectorFont;

/**
 * Maps a PDF font to a browser {@code @font-face}. Embedded TrueType/OpenType
 * programs are sanitized (re-encoded where needed), renamed to the resource's
 * own family and served as WOFF. CFF/Type1 programs, and optionally
 * non-embedded simple fonts, are rebuilt into an sfnt face. Type3 fonts get a
 * face built from their glyph procedures. Everything else falls back to a
 * generic-family substitute stack derived from the FontDescriptor flags.
 */
final class WebFontBuilder
{
    private static final Logger LOG = Logger.getLogger( WebFontBuilder.class.getName() );

    /** Resolved font program + its sfnt flavour. */
    record FontProgram(COSStream stream, String kind)
    {
    }

    private WebFontBuilder()
    {
    }

    /**
     * Key under which fonts share one resource: the embedded program stream
     * when present, otherwise a description of the substitute face.
     */
    static Object dedupKey( PDFont font )
    {
        // Fonts sharing one embedded program stream return the same key and so share one resource;
        // the key depends on the stream object, not its bytes.
        FontProgram p = resolveProgram( font );
        if( p != null )
        {
            return p.stream();
        }
        // Non-embedded fonts key on what the substitute face would look like, so two fonts with
        // the same generic family, weight, slant and subset-stripped name share a resource.
        return "sub:" + genericFamily( font ) + ":" + isBold( font ) + ":" + isItalic( font ) + ":" + baseName( font );
    }

    /**
     * Build a FontResource for {@code font}. A TrueType/OpenType program is
     * sanitized and served under the resource's own family; a CFF or Type1
     * program (and, with {@code embedSubstituteFonts}, a non-embedded simple
     * font) is rebuilt into an sfnt face. Anything unrecoverable falls back to
     * the generic-family substitute stack.
     */
    static FontResource buildResource( int id, PDFont font, Pdf2HtmlOptions opts )
    {
        FontResource fr = new FontResource( id );
        fr.ascentEm = ascentRatio( font );
        String generic = genericFamily( font );
        // With embedFonts off no program is resolved, so both rebuild paths are skipped and the
        // font always ends on the substitute stack.
        FontProgram p = opts.embedFonts ? resolveProgram( font ) : null;
        if( p != null && ( "ttf".equals( p.kind() ) || "otf".equals( p.kind() ) ) )
        {
            try
            {
                byte[] bytes = readStream( p.stream() );
                if( bytes != null && bytes.length > 0 )
                {
                    if( "ttf".equals( p.kind() ) )
                    {
                        if( font instanceof PDTrueTypeFont ttFont )
                        {
                            Map<Integer, Integer> codeToEmit = new HashMap<>();
                            // A simple TrueType font is drawn by byte code, not Unicode, so the
                            // face gets a new cmap keyed by the codepoints the HTML will emit;
                            // codeToEmit tells the text writer which codepoint to write for each
                            // code.
                            TreeMap<Integer, Integer> cmapMap = buildReencoding( ttFont, codeToEmit );
                            bytes = SfntSanitizer.sanitize( bytes, cmapMap );
                            fr.codeToEmit = codeToEmit;
                        }
                        else if( font instanceof PDType0Font t0 && !hasUsableCmap( bytes ) )
                        {
                            // A Type 0 font whose program lacks a usable Unicode
                            // cmap is re-encoded on the PDF's CID→GID mapping so
                            // its glyphs paint.
                            Map<Integer, Integer> ce0 = new HashMap<>();
                            TreeMap<Integer, Integer> cm0 =
                                buildReencodingType0( t0, numGlyphs( bytes ), ce0 );
                            bytes = SfntSanitizer.sanitize( bytes, cm0 );
                            fr.codeToEmit = ce0;
                        }
                        else
                        {
                            // This path keeps the program's own cmap, so text is emitted as
                            // Unicode and looked up through fr.cmap rather than codeToEmit.
                            bytes = SfntSanitizer.sanitize( bytes );
                            fr.cmap = buildCmap( bytes, p.kind() );
                        }
                    }
                    else if( "otf".equals( p.kind() ) )
                    {
                        bytes = SfntSanitizer.sanitize( bytes );
                        fr.cmap = buildCmap( bytes, p.kind() );
                    }
                    // Reached only when the program bytes were non-empty; an empty stream or any
                    // exception falls through to the CFF rebuild check and then the substitute
                    // stack.
                    fr.embedded = true;
                    // The face's own hhea ascent is used in preference to the descriptor value,
                    // which is kept only when the hhea ratio is out of range.
                    fr.ascentEm = faceAscentOr( fr.ascentEm, bytes, "otf".equals( p.kind() ) );
                    serve( fr, bytes, "otf".equals( p.kind() ) );
                    fr.familyCss = "\"" + fr.faceFamily() + "\", " + generic;
                    setFaceStyle( fr, font );
                    return fr;
                }
            }
            catch( Exception ignored )
            {
                // fall through to the non-embedded substitute stack
            }
        }
        // CFF or Type1 program: rebuild an sfnt face from the font's outlines.
        // Also for an entirely non-embedded simple font when
        // embedSubstituteFonts is on. Anything unrecoverable falls through to
        // the substitute stack below.
        boolean bareEmbedded = p != null && ( "cff".equals( p.kind() ) || "type1".equals( p.kind() ) );
        // A non-embedded simple font is rebuilt only when embedSubstituteFonts is on; non-embedded
        // Type 0 fonts never take this path.
        boolean nonEmbeddedSimple = opts.embedSubstituteFonts && p == null
            && font instanceof PDSimpleFont;
        if( opts.embedFonts && ( bareEmbedded || nonEmbeddedSimple ) && font instanceof PDVectorFont vfont )
        {
            try
            {
                // Simple fonts use one-byte codes (0..255); anything else is scanned over the full
                // two-byte code space.
                int maxCode = font instanceof PDSimpleFont ? 256 : 65536;
                CffFontRebuilder.Result rr = CffFontRebuilder.build( font, vfont, maxCode );
                if( rr != null && rr.sfnt() != null && rr.sfnt().length > 0 )
                {
                    fr.embedded = true;
                    fr.ascentEm = faceAscentOr( fr.ascentEm, rr.sfnt(), false );
                    serve( fr, rr.sfnt(), false );
                    fr.familyCss = "\"" + fr.faceFamily() + "\", " + generic;
                    setFaceStyle( fr, font );
                    fr.codeToEmit = rr.codeToEmit();
                    // The font objects are kept so finalizeSubset can later rebuild a smaller face
                    // from the codes actually used.
                    fr.rebuildFont = font;
                    fr.rebuildVfont = vfont;
                    return fr;
                }
            }
            catch( Exception ignored )
            {
                // fall through to the substitute stack
            }
        }
        // The substitute stack gets no face data, so weight and style come only from descriptor
        // flags and the name heuristic.
        fr.embedded = false;
        fr.familyCss = substituteStack( generic );
        fr.weight = isBold( font ) ? "700" : "normal";
        fr.style = isItalic( font ) ? "italic" : "normal";
        return fr;
    }

    /** A resource for a Type3 font whose face is built later by {@link #finalizeType3}. */
    static FontResource buildType3Resource( int id, PDFont font )
    {
        FontResource fr = new FontResource( id );
        fr.ascentEm = ascentRatio( font );
        // Marked embedded because the face is generated here from the glyph procedures, even
        // though the PDF carries no font program.
        fr.embedded = true; // our own @font-face, not a document program
        fr.familyCss = "\"" + fr.faceFamily() + "\", " + genericFamily( font );
        setFaceStyle( fr, font );
        fr.type3Face = new Type3WebFace();
        fr.type3Font = font;
        return fr;
    }

    /**
     * Finish a Type3 resource once painting is done: build its face and serve
     * it. A failed or empty build leaves the resource without face data.
     */
    static void finalizeType3( FontResource fr )
    {
        try
        {
            // Building is deferred until painting is done, so the face can hold the glyphs the
            // page used.
            byte[] sfnt = fr.type3Face.build( fr.type3Font );
            if( sfnt != null && sfnt.length > 0 )
            {
                serve( fr, sfnt, false );
            }
        }
        catch( Exception e )
        {
            LOG.log( Level.FINE, "type3 face build failed", e );
        }
    }

    /**
     * Swap a rebuilt resource's served face for a subset holding only the
     * used codes. The subset is adopted only when non-empty and no larger than
     * the full face. No-op for a resource without a rebuild snapshot or empty
     * usage.
     */
    static void finalizeSubset( FontResource fr, Set<Integer> usedCodes )
    {
        if( fr == null || fr.rebuildFont == null || fr.rebuildVfont == null
            || usedCodes == null || usedCodes.isEmpty() )
        {
            return;
        }
        try
        {
            CffFontRebuilder.Result sub
                = CffFontRebuilder.buildSubset( fr.rebuildFont, fr.rebuildVfont, usedCodes,
                    fr.codeToEmit );
            if( sub == null || sub.sfnt() == null || sub.sfnt().length == 0 )
            {
                return;
            }
            // A missing full face counts as infinitely large, so any non-empty subset is adopted.
            int before = fr.faceData == null ? Integer.MAX_VALUE : fr.faceData.length;
            byte[] full = fr.faceData;
            // The size check runs on the served bytes (renamed and possibly WOFF-wrapped), so both
            // faces are compared in the same served form.
            serve( fr, sub.sfnt(), false );
            // If the subset face is missing or larger, keep the full face.
            if( fr.faceData == null || fr.faceData.length > before )
            {
                fr.faceData = full;
            }
        }
        catch( Exception ignored )
        {
            // keep the full-program face already served
        }
    }

    /**
     * Serve a (sanitized) sfnt face under the per-resource family, WOFF-wrapped
     * when possible. The name table is rewritten to the resource's own family
     * (see {@link SfntSanitizer#rename}).
     */
    private static void serve( FontResource fr, byte[] sfnt, boolean otf )
    {
        // Renaming gives every resource a distinct family name, so two faces whose programs share
        // an internal name cannot collide in the browser.
        sfnt = SfntSanitizer.rename( sfnt, fr.faceFamily() );
        byte[] woff = WoffWrapper.wrap( sfnt );
        if( woff != null )
        {
            fr.faceData = woff;
            fr.faceMime = "font/woff";
            fr.faceFormat = "woff";
        }
        else
        {
            fr.faceData = sfnt;
            // Without WOFF the raw sfnt is served, and its MIME type and format hint must match
            // its flavour.
            fr.faceMime = otf ? "font/otf" : "font/ttf";
            fr.faceFormat = otf ? "opentype" : "truetype";
        }
    }

    /**
     * Resolve the embedded font program and its sfnt flavour ("ttf"/"otf"/
     * "cff"/"type1"), or null if none. For a Type 0 font the FontDescriptor is
     * reached via DescendantFonts.
     */
    static FontProgram resolveProgram( PDFont font )
    {
        try
        {
            COSDictionary fontDict = font.getCOSObject();
            // Simple fonts carry FontDescriptor directly; a Type 0 font has it on its first
            // descendant CIDFont only.
            COSDictionary fd = fontDict.getCOSDictionary( COSName.FONT_DESC );
            if( fd == null )
            {
                COSBase desc = fontDict.getDictionaryObject( COSName.DESCENDANT_FONTS );
                if( desc instanceof COSArray arr && arr.size() > 0
                    && arr.getObject( 0 ) instanceof COSDictionary cid )
                {
                    fd = cid.getCOSDictionary( COSName.FONT_DESC );
                }
            }
            if( fd == null )
            {
                return null;
            }
            // The checks run in order FontFile2, FontFile3, FontFile, so the first one present
            // decides the kind.
            if( fd.getDictionaryObject( COSName.getPDFName( "FontFile2" ) ) instanceof COSStream s )
            {
                return new FontProgram( s, "ttf" );
            }
            if( fd.getDictionaryObject( COSName.getPDFName( "FontFile3" ) ) instanceof COSStream s1 )
            {
                COSName sub = s1.getCOSName( COSName.SUBTYPE );
                boolean openType = sub != null && "OpenType".equals( sub.getName() );
                // FontFile3 holds OpenType only with Subtype /OpenType; every other FontFile3
                // subtype is treated as bare CFF.
                return new FontProgram( s1, openType ? "otf" : "cff" );
            }
            if( fd.getDictionaryObject( COSName.getPDFName( "FontFile" ) ) instanceof COSStream s2 )
            {
                return new FontProgram( s2, "type1" );
            }
            return null;
        }
        catch( Exception e )
        {
            // A malformed font dictionary counts as having no program, so the font is handled as
            // non-embedded.
            return null;
        }
    }

    private static byte[] readStream( COSStream stream ) throws IOException
    {
        try( InputStream in = stream.createInputStream() )
        {
            return in.readAllBytes();
        }
    }

    /**
     * Re-encoding for a simple TrueType font: map each byte code with a real
     * glyph to its single-char ToUnicode codepoint, or to a private-use
     * codepoint when none is usable, and return the codepoint→GID cmap to
     * place onto the face. The code→codepoint map is returned via
     * {@code codeToEmit}.
     */
    private static TreeMap<Integer, Integer> buildReencoding( PDTrueTypeFont font,
        Map<Integer, Integer> codeToEmit )
    {
        TreeMap<Integer, Integer> cmapMap = new TreeMap<>();
        Set<Integer> usedCp = new HashSet<>();
        for( int code = 0; code < 256; code++ )
        {
            int gid;
            try
            {
                // A code that fails to resolve is treated like GID 0 (.notdef) and gets no cmap
                // entry.
                gid = font.codeToGID( code );
            }
            catch( Exception e )
            {
                gid = 0;
            }
            if( gid <= 0 )
            {
                continue;
            }
            // Prefer the ToUnicode codepoint; a synthetic PUA slot is the
            // fallback for codes without a usable, unique mapping.
            int cp = -1;
            try
            {
                String u = font.toUnicode( code );
                if( u != null && u.length() == 1 )
                {
                    int c = u.charAt( 0 );
                    // Control characters and codepoints already taken are rejected, so every cmap
                    // entry maps to exactly one code and the mapping can be reversed.
                    if( c >= 0x20 && c < 0xFFFF && !usedCp.contains( c ) )
                    {
                        cp = c;
                    }
                }
            }
            catch( Exception ignored )
            {
                // unmapped code ⇒ fall back to a synthetic PUA slot
            }
            if( cp < 0 )
            {
                // The PUA slot is E000 plus the code (e.g. code 0x41 gives U+E041), moved up past
                // slots that are already taken.
                cp = 0xE000 + code;
                while( usedCp.contains( cp ) )
                {
                    cp++;
                }
                // Past U+F8FF the private-use area is exhausted and the code is left unmapped.
                if( cp > 0xF8FF )
                {
                    continue;
                }
            }
            usedCp.add( cp );
            cmapMap.put( cp, gid );
            codeToEmit.put( code, cp );
        }
        return cmapMap;
    }

    /**
     * Re-encoding for a {@link PDType0Font} whose embedded program lacks a
     * usable Unicode cmap. Each code whose CID→GID resolves to a real glyph is
     * mapped to its single-char ToUnicode codepoint, or to a private-use
     * codepoint otherwise; the codepoint→GID cmap is returned and the
     * code→codepoint map is filled into {@code codeToEmit}. {@code numGlyphs}
     * bounds the scan to the program's glyph count; pass {@code <= 0} to scan
     * the full 2-byte space.
     */
    private static TreeMap<Integer, Integer> buildReencodingType0( PDType0Font font,
        int numGlyphs, Map<Integer, Integer> codeToEmit )
    {
        TreeMap<Integer, Integer> cmapMap = new TreeMap<>();
        Set<Integer> usedCp = new HashSet<>();
        // Codes are scanned up to numGlyphs inclusive, e.g. 300 glyphs scans codes 0..300; an
        // unknown or oversized count scans all 65536 codes.
        int limit = numGlyphs > 0 && numGlyphs < 0x10000 ? numGlyphs + 1 : 0x10000;
        for( int code = 0; code < limit; code++ )
        {
            int gid;
            try
            {
                gid = font.codeToGID( code );
            }
            catch( Exception e )
            {
                gid = 0;
            }
            if( gid <= 0 )
            {
                continue;
            }
            // Prefer the ToUnicode codepoint; the PUA fallback is reserved for
            // codes without a usable, unique mapping.
            int cp = -1;
            try
            {
                String u = font.toUnicode( code );
                if( u != null && u.length() == 1 )
                {
                    int c = u.charAt( 0 );
                    if( c >= 0x20 && c < 0xFFFF && !usedCp.contains( c ) )
                    {
                        cp = c;
                    }
                }
            }
            catch( Exception ignored )
            {
                // unmapped code ⇒ fall back to a synthetic PUA slot
            }
            if( cp < 0 )
            {
                // Reducing modulo the PUA size keeps the start inside E000..F8FF, e.g. code
                // 0x2041 starts at U+E741; collisions probe upward, wrapping back to U+E000.
                cp = 0xE000 + ( code % 0x1900 );
                int probes = 0;
                while( usedCp.contains( cp ) && probes++ < 0x1900 )
                {
                    cp = cp >= 0xF8FF ? 0xE000 : cp + 1;
                }
                if( usedCp.contains( cp ) )
                {
                    continue;
                }
            }
            usedCp.add( cp );
            cmapMap.put( cp, gid );
            codeToEmit.put( code, cp );
        }
        return cmapMap;
    }

    /** True when the embedded TrueType program parses and has a Unicode cmap. */
    private static boolean hasUsableCmap( byte[] bytes )
    {
        try
        {
            return new TTFParser().parse( new RandomAccessReadBuffer( bytes ) )
                .getUnicodeCmapLookup( false ) != null;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /** Glyph count of the embedded program, or 0 if it cannot be parsed. */
    private static int numGlyphs( byte[] bytes )
    {
        try
        {
            return new TTFParser().parse( new RandomAccessReadBuffer( bytes ) ).getNumberOfGlyphs();
        }
        catch( Exception e )
        {
            return 0;
        }
    }

    /**
     * Parse the sanitized face and return its Unicode cmap, or null if the
     * program cannot be parsed or has none.
     */
    private static FontCmap buildCmap( byte[] fontBytes, String kind )
    {
        try
        {
            TrueTypeFont ttf = "otf".equals( kind )
                ? new OTFParser().parse( new RandomAccessReadBuffer( fontBytes ) )
                : new TTFParser().parse( new RandomAccessReadBuffer( fontBytes ) );
            CmapLookup lookup = ttf.getUnicodeCmapLookup( false );
            return lookup != null ? new FontCmap( lookup ) : null;
        }
        catch( Exception e )
        {
            LOG.log( Level.FINE, "cmap parse failed for embedded face", e );
            return null;
        }
    }

    /** Ascent ratio from a face's hhea, or the given fallback. */
    private static double faceAscentOr( double fallback, byte[] data, boolean otf )
    {
        try
        {
            TrueTypeFont ttf = otf
                ? new OTFParser().parse( new RandomAccessReadBuffer( data ) )
                : new TTFParser().parse( new RandomAccessReadBuffer( data ) );
            int upem = ttf.getUnitsPerEm();
            int asc = ttf.getHorizontalHeader() != null
                ? (int) ttf.getHorizontalHeader().getAscender() : 0;
            if( upem <= 0 || asc <= 0 )
            {
                return fallback;
            }
            double r = (double) asc / upem;
            // Ratios of 0.4 or less, or above 1.0, are treated as implausible and the fallback is
            // kept; e.g. ascender 1854 at 2048 upem gives about 0.905.
            return r > 0.4 && r <= 1.0 ? r : fallback;
        }
        catch( Exception e )
        {
            return fallback;
        }
    }

    private static double ascentRatio( PDFont font )
    {
        try
        {
            PDFontDescriptor d = font.getFontDescriptor();
            if( d == null )
            {
                return 0.80;
            }
            // Descriptor Ascent is in thousandths of an em; values from 1.0 up to 1.2 are clamped
            // to 1.0, and anything outside 0.4..1.2 falls back to 0.80.
            double a = d.getAscent() / 1000.0;
            return a > 0.4 && a <= 1.2 ? Math.min( a, 1.0 ) : 0.80;
        }
        catch( Exception e )
        {
            return 0.80;
        }
    }

    /**
     * The generic family keyword for a font, from FontDescriptor flags
     * (isFixedPitch / isSerif) with the base-font name as fallback.
     */
    static String genericFamily( PDFont font )
    {
        try
        {
            PDFontDescriptor d = font.getFontDescriptor();
            if( d != null )
            {
                // Fixed pitch is checked before serif, so a fixed-pitch serif font is treated as
                // monospace.
                if( d.isFixedPitch() )
                {
                    return "monospace";
                }
                if( d.isSerif() )
                {
                    return "serif";
                }
            }
        }
        catch( Exception ignored )
        {
            // fall through to name heuristic
        }
        String n = baseName( font ).toLowerCase();
        if( n.contains( "mono" ) || n.contains( "courier" ) || n.contains( "consol" ) )
        {
            return "monospace";
        }
        if( n.contains( "times" ) || n.contains( "serif" ) || n.contains( "georgia" )
            || n.contains( "roman" ) || n.contains( "garamond" ) || n.contains( "minion" ) )
        {
            return "serif";
        }
        return "sans-serif";
    }

    private static void setFaceStyle( FontResource fr, PDFont font )
    {
        fr.weight = isBold( font ) ? "700" : "normal";
        fr.style = isItalic( font ) ? "italic" : "normal";
    }

    private static String substituteStack( String generic )
    {
        return switch( generic )
        {
            case "serif" -> "\"Times New Roman\", Times, serif";
            case "monospace" -> "\"Courier New\", Courier, monospace";
            default -> "Arial, Helvetica, sans-serif";
        };
    }

    static boolean isBold( PDFont font )
    {
        try
        {
            PDFontDescriptor d = font.getFontDescriptor();
            // A descriptor can only confirm bold, never rule it out; when it does not, the name
            // heuristic still decides.
            if( d != null && ( d.isForceBold() || d.getFontWeight() >= 600 ) )
            {
                return true;
            }
        }
        catch( Exception ignored )
        {
            // name heuristic below
        }
        String n = baseName( font ).toLowerCase();
        return n.contains( "bold" ) || n.contains( "black" ) || n.contains( "heavy" )
            || n.contains( "semibold" );
    }

    static boolean isItalic( PDFont font )
    {
        try
        {
            PDFontDescriptor d = font.getFontDescriptor();
            if( d != null && d.getItalicAngle() != 0f )
            {
                return true;
            }
        }
        catch( Exception ignored )
        {
            // name heuristic below
        }
        String n = baseName( font ).toLowerCase();
        return n.contains( "italic" ) || n.contains( "oblique" );
    }

    private static String baseName( PDFont font )
    {
        try
        {
            String n = font.getName();
            if( n == null )
            {
                return "";
            }
            // A subset tag is six characters followed by '+', e.g. "ABCDEF+Arial" becomes "Arial";
            // a name of exactly seven characters is left as it is.
            if( n.length() > 7 && n.charAt( 6 ) == '+' )
            {
                n = n.substring( 7 ); // strip "ABCDEF+" subset prefix
            }
            return n;
        }
        catch( Exception e )
        {
            return "";
        }
    }
}
