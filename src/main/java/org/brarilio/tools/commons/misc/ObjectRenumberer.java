package org.brarilio.tools.commons.misc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Numbers the indirect objects of a document consecutively.
 *
 * Only the objects reachable from the trailer's Root and Info get a
 * new number, from 1 in breadth-first order; the highest object number
 * of the document is reset afterwards.
 */
public final class ObjectRenumberer {

    private ObjectRenumberer() {
    }

    /**
     * Gives new object numbers from 1.
     *
     * @return Number of renumbered objects
     */
    public static int renumber( final PDDocument doc ) {

        final COSDictionary trailer = doc.getDocument().getTrailer();
        // Identity keys: equal-looking objects are still separate objects needing their own
        // numbers.
        final Map<COSBase, List<COSObject>> objects = new IdentityHashMap<>();
        final List<COSBase> order = new ArrayList<>();
        final Set<COSBase> seen = Collections.newSetFromMap( new IdentityHashMap<>() );
        final Deque<COSBase> queue = new ArrayDeque<>();

        for ( final COSName key : new COSName[]{ COSName.ROOT, COSName.INFO } ) {

            final COSBase item = trailer.getItem( key );
            if ( item != null ) {

                ObjectRenumberer.reach( item, objects, order, queue );
            }
        }

        while ( ! queue.isEmpty() ) {

            final COSBase base = queue.poll();
            // Objects can be queued more than once before being visited; only the first visit
            // walks them.
            if ( ! seen.add( base ) ) {

                // visited already, e.g. in circular structures
                continue;
            }

            if ( base instanceof final COSDictionary dict ) {

                for ( final COSBase value : dict.getValues() ) {

                    ObjectRenumberer.reach( value, objects, order, queue );
                }

            } else if ( base instanceof final COSArray array ) {

                for ( int i = 0; i < array.size(); i++ ) {

                    ObjectRenumberer.reach( array.get( i ), objects, order, queue );
                }
            }
        }

        long number = 0L;
        for ( final COSBase object : order ) {

            // Numbers follow first discovery, with generation 0, e.g. the Root's object gets 1.
            final COSObjectKey key = new COSObjectKey( ++number, 0 );
            if ( object instanceof COSDictionary || object instanceof COSArray ) {

                // containers carry their own key as well
                object.setKey( key );
            }

            // Every reference to the object gets the same key, so they still resolve to one
            // object.
            for ( final COSObject ref : objects.get( object ) ) {

                ref.setKey( key );
            }
        }

        // The next new object number gets worked out again instead of continuing after the old
        // highest.
        doc.getDocument().setHighestXRefObjectNumber( 0L );

        return order.size();
    }

    private static void reach(
        final COSBase item, final Map<COSBase, List<COSObject>> objects, final List<COSBase> order,
        final Deque<COSBase> queue )
    {

        if ( item instanceof final COSObject ref ) {

            final COSBase actual = ref.getObject();
            if ( actual == null ) {

                // reference to a missing object, takes no number
                return;
            }

            // Registered on first reach, which fixes its number before any deeper object.
            ObjectRenumberer.register( actual, objects, order ).add( ref );
            queue.add( actual );

        } else if ( item instanceof COSDictionary || item instanceof COSArray ) {

            // containers not marked direct count as objects of their own
            if ( ! item.isDirect() ) {

                ObjectRenumberer.register( item, objects, order );
            }

            // Direct containers take no number but are still walked for the references inside.
            queue.add( item );
        }
    }

    private static List<COSObject> register(
        final COSBase actual, final Map<COSBase, List<COSObject>> objects, final List<COSBase> order )
    {

        List<COSObject> refs = objects.get( actual );
        if ( refs == null ) {

            refs = new ArrayList<>( 1 );
            objects.put( actual, refs );
            order.add( actual );
        }

        return refs;
    }
}
