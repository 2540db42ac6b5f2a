package org.brarilio.tools.commons.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Makes the embedded attachments of a merged document structurally
 * valid. A tree that is valid and sorted stays untouched. A broken
 * tree is rebuilt completely in one canonical form; specifications
 * known from earlier appends keep their names, clashing names of
 * other specifications are renamed.
 */
public final class MergedEmbeddedFiles {

    /** Node size of the leaves holding the rebuilt tree. */
    static final int LEAF_SIZE = 1024;

    /**
     * Bounds the recursion of collect so a hostile, deeply nested tree cannot overflow the stack.
     */
    private static final int MAX_DEPTH = 64;

    /**
     * Matches a trailing " (n)" suffix, e.g. "report (3)" gives stem "report".
     */
    private static final Pattern NUMBERED = Pattern.compile( "(.*) \\((\\d+)\\)" );

    /** Key order of the trees, by code points. */
    static final Comparator<String> KEY_ORDER = ( a, b ) -> {

        int i = 0;
        int j = 0;
        while ( i < a.length() && j < b.length() ) {

            final int ca = a.codePointAt( i );
            final int cb = b.codePointAt( j );
            if ( ca != cb ) {

                return Integer.compare( ca, cb );
            }

            i += Character.charCount( ca );
            j += Character.charCount( cb );
        }

        // Equal up to the shorter string: the shorter one sorts first, e.g. "a" before "ab".
        return Integer.compare( a.length() - i, b.length() - j );
    };

    /**
     * text is key decoded once, so sorting and comparing need not decode again.
     */
    private record Entry( COSString key, String text, COSBase value, COSBase spec ) {
    }

    /** Specifications of the tree after the last append. */
    private final Set<COSBase> known = Collections.newSetFromMap( new IdentityHashMap<>() );

    /**
     * Checks /EmbeddedFiles of the destination after a source with
     * attachments has been appended and rebuilds it when broken.
     */
    public void appended( final PDDocument destination, final PDDocument source ) {

        try {

            // a source without attachments contributes nothing that
            // could break the destination's tree
            if ( embeddedFiles( source ) == null ) {

                return;
            }

            final COSDictionary root = embeddedFiles( destination );
            if ( root != null ) {

                this.repair( root );
            }

        } catch ( final RuntimeException e ) {

            // Any failure leaves the tree as it is, so a merge never aborts over its attachments.
            e.printStackTrace();
        }
    }

    /**
     * Checks the tree and rebuilds it when broken or out of order, then
     * remembers its specifications.
     */
    private void repair( final COSDictionary root ) {

        List<Entry> entries = new ArrayList<>();
        // The seen set is per call; a dictionary met twice means a cycle or shared node and marks
        // the tree invalid.
        boolean valid = collect( root, entries, Collections.newSetFromMap( new IdentityHashMap<>() ), 0 );

        for ( int i = 1; valid && i < entries.size(); i++ ) {

            // Strictly increasing, so duplicate keys also mark the tree invalid.
            valid = KEY_ORDER.compare( entries.get( i - 1 ).text, entries.get( i ).text ) < 0;
        }

        if ( ! valid ) {

            // the tree is broken, rebuild it completely; specifications
            // known from earlier appends keep their names
            entries = this.rename( entries );
            // Sorts after renaming, since renamed keys take new places in the order.
            entries.sort( ( a, b ) -> KEY_ORDER.compare( a.text, b.text ) );
            write( root, entries );
        }

        // Only the current tree's specifications count as known on the next append, whether
        // rebuilt or not.
        this.known.clear();
        for ( final Entry e : entries ) {

            this.known.add( e.spec );
        }
    }

    /**
     * Collects the entries of a subtree in reading order and reports
     * whether the subtree is structurally valid.
     */
    private static boolean collect(
        final COSDictionary node, final List<Entry> out, final Set<COSDictionary> seen, final int level )
    {

        if ( level > MAX_DEPTH || ! seen.add( node ) ) {

            // circular or absurdly nested tree
            return false;
        }

        boolean valid = true;
        final COSArray names = node.getCOSArray( COSName.NAMES );
        final COSArray kids = node.getCOSArray( COSName.KIDS );

        // a node holds Names xor Kids, both as a real array
        if ( names == null == node.containsKey( COSName.NAMES ) || kids == null == node.containsKey( COSName.KIDS )
            || names != null && kids != null )
        {

            valid = false;
        }

        final int first = out.size();

        if ( names != null ) {

            if ( names.size() % 2 != 0 ) {

                // odd number of items
                valid = false;
            }

            for ( int i = 0; i + 1 < names.size(); i += 2 ) {

                final COSBase value = names.get( i + 1 );
                if ( ! ( resolve( value ) instanceof final COSDictionary spec ) ) {

                    // value is no file specification
                    valid = false;
                    continue;
                }

                // A key that is no string still keeps the entry, named after the file, but forces
                // a rebuild.
                COSString key = resolve( names.get( i ) ) instanceof final COSString s ? s : null;
                if ( key == null ) {

                    valid = false;

                    // without a string key, the file name of the
                    // specification serves as key
                    final String fileName = fileName( spec );
                    if ( fileName == null ) {

                        // Neither a string key nor a file name: the entry is dropped from the
                        // rebuilt tree.
                        continue;
                    }

                    key = new COSString( fileName );
                }

                out.add( new Entry( key, key.getString(), value, spec ) );
            }
        }

        if ( kids != null ) {

            for ( int i = 0; i < kids.size(); i++ ) {

                if ( resolve( kids.get( i ) ) instanceof final COSDictionary kid ) {

                    // Every kid is still visited after a failure, so all entries are collected for
                    // the rebuild.
                    valid &= collect( kid, out, seen, level + 1 );
                }
                else {

                    valid = false;
                }
            }
        }

        // the Limits of a node must name the first and last key of its
        // subtree
        if ( level > 0 || node.containsKey( COSName.LIMITS ) ) {

            final COSArray limits = node.getCOSArray( COSName.LIMITS );
            // A subtree without entries cannot have valid Limits, since there is no first or last
            // key.
            valid &= out.size() > first && limits != null && limits.size() == 2
                && sameText( limits.get( 0 ), out.get( first ).text )
                && sameText( limits.get( 1 ), out.get( out.size() - 1 ).text );
        }

        return valid;
    }

    /**
     * Drops repeated names of a specification and renames clashing
     * names of different specifications. Specifications known from
     * earlier appends come first, so they keep their names.
     */
    private List<Entry> rename( final List<Entry> entries ) {

        final List<Entry> ordered = new ArrayList<>( entries.size() );

        for ( final Entry e : entries ) {

            if ( this.known.contains( e.spec ) ) {

                ordered.add( e );
            }
        }

        for ( final Entry e : entries ) {

            if ( ! this.known.contains( e.spec ) ) {

                ordered.add( e );
            }
        }

        final Set<String> used = new HashSet<>();
        final Map<COSBase, Set<String>> namesOfSpec = new IdentityHashMap<>();
        final List<Entry> result = new ArrayList<>( entries.size() );

        for ( final Entry e : ordered ) {

            // A second entry for the same specification under the same name is a duplicate and is
            // dropped.
            if ( ! namesOfSpec.computeIfAbsent( e.spec, k -> new HashSet<>() ).add( e.text ) ) {

                continue;
            }

            // First taker of a name keeps it; known specifications come first, so they win
            // clashes.
            if ( used.add( e.text ) ) {

                result.add( e );
                continue;
            }

            // The original name stays in used, so later clashes with it get numbered too.
            final String name = MergedEmbeddedFiles.unique( e.text, used );
            used.add( name );
            result.add( new Entry( new COSString( name ), name, e.value, e.spec ) );
        }

        return result;
    }

    /**
     * Computes a not yet used variation of the name, {@code stem (n).ext}
     * with n from 2 on; an existing number suffix of the stem is
     * replaced. The extension starts at the last dot within the final
     * 16 characters and contains no space or path separator.
     */
    static String unique( final String name, final Set<String> used ) {

        final int dot = name.lastIndexOf( '.' );
        String ext = "";
        String stem = name;
        // dot > 0 keeps a leading-dot name like ".profile" whole; the length and separator checks
        // keep a dot inside a stem from being read as an extension.
        if ( dot > 0 && name.length() - dot <= 16
            && name.indexOf( ' ', dot ) < 0 && name.indexOf( '/', dot ) < 0 && name.indexOf( '\\', dot ) < 0 )
        {

            ext = name.substring( dot );
            stem = name.substring( 0, dot );
        }

        // replace an existing number instead of adding another
        final Matcher m = MergedEmbeddedFiles.NUMBERED.matcher( stem );
        if ( m.matches() ) {

            stem = m.group( 1 );
        }

        int n = 2;
        for ( ; ; n++ ) {

            // Example: "a.pdf" used gives "a (2).pdf"; "a (2).pdf" clashing gives "a (3).pdf" if
            // "a (2).pdf" is used; an empty stem gives "(2).pdf".
            final String candidate = ( stem.isEmpty() ? "" : stem + " " ) + "(" + n + ")" + ext;
            if ( ! used.contains( candidate ) ) {

                return candidate;
            }
        }
    }

    /**
     * Overwrites the tree, as a single {@code /Names} node when it
     * holds at most {@value #LEAF_SIZE} items or as leaves with matching
     * {@code /Limits}. The {@code /Limits} of the root are dropped.
     */
    private static void write( final COSDictionary root, final List<Entry> entries ) {

        root.removeItem( COSName.NAMES );
        root.removeItem( COSName.KIDS );
        root.removeItem( COSName.LIMITS );

        if ( entries.isEmpty() ) {

            // a valid empty name tree
            root.setItem( COSName.NAMES, new COSArray() );
            return;
        }

        if ( entries.size() <= LEAF_SIZE ) {

            root.setItem( COSName.NAMES, MergedEmbeddedFiles.names( entries ) );
            return;
        }

        final COSArray kids = new COSArray();
        for ( int from = 0; from < entries.size(); from += LEAF_SIZE ) {

            // Consecutive chunks of the sorted list, so each leaf's Limits are its first and last
            // key and the leaves stay in order.
            final List<Entry> part = entries.subList( from, Math.min( entries.size(), from + LEAF_SIZE ) );

            final COSDictionary leaf = new COSDictionary();

            final COSArray limits = new COSArray();
            limits.add( part.get( 0 ).key );
            limits.add( part.get( part.size() - 1 ).key );
            leaf.setItem( COSName.LIMITS, limits );
            leaf.setItem( COSName.NAMES, MergedEmbeddedFiles.names( part ) );

            kids.add( leaf );
        }

        root.setItem( COSName.KIDS, kids );
    }

    /** Key/specification pairs of the entries. */
    private static COSArray names( final List<Entry> entries ) {

        final COSArray names = new COSArray();
        for ( final Entry e : entries ) {

            names.add( e.key );
            names.add( e.value );
        }

        return names;
    }

    /** The {@code /EmbeddedFiles} tree, when registered in {@code /Names}. */
    private static COSDictionary embeddedFiles( final PDDocument document ) {

        final COSDictionary names = document.getDocumentCatalog().getCOSObject().getCOSDictionary( COSName.NAMES );

        return names == null ? null : names.getCOSDictionary( COSName.EMBEDDED_FILES );
    }

    /** File name of a specification, UF before F. */
    private static String fileName( final COSDictionary spec ) {

        for ( final COSName name : new COSName[]{ COSName.UF, COSName.F } ) {

            if ( spec.getDictionaryObject( name ) instanceof final COSString s && ! s.getString().isEmpty() ) {

                return s.getString();
            }
        }

        return null;
    }

    /** True when the object is a string of the given value. */
    private static boolean sameText( final COSBase object, final String text ) {

        return resolve( object ) instanceof final COSString s && s.getString().equals( text );
    }

    /** Resolves an indirect reference to its object. */
    private static COSBase resolve( final COSBase object ) {

        return object instanceof final COSObject o ? o.getObject() : object;
    }
}
