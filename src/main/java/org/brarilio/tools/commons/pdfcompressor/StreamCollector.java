/*
 * Walks the PDF object graph from the document catalog without recursion and adds every stream it
 * reaches to the caller's collection. A manual stack of three parallel arrays holds each pending
 * node together with the dictionary and key it was found under. An identity-based seen set keeps
 * shared or cyclic objects from being walked twice. When a reverse-reference map is supplied, each
 * dictionary entry that points at a stream through an indirect reference is recorded as a
 * {dictionary, key, reference} triple, so callers can later rewrite that entry.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Collects COSStream objects from the document catalog using an iterative
 * DFS to handle pathological PDFs with deeply nested object graphs.
 */
final class StreamCollector {

  private static final int SEEN_INITIAL_CAPACITY = 4096;

  private StreamCollector() {
  }

  /**
   * Collects all COSStream instances reachable from the document catalog.
   *
   * @param doc the document to walk
   * @param out the collection to add discovered streams to
   */
  static void collectStreamsFromCatalog(final PDDocument doc, final Collection<COSStream> out) {
    // Passing a null map turns off reverse-reference recording.
    collectStreamsFromCatalog(doc, out, null);
  }

  static void collectStreamsFromCatalog(final PDDocument doc, final Collection<COSStream> out,
      final Map<COSStream, List<Object[]>> reverseRefs) {
    collectStreams(doc.getDocumentCatalog().getCOSObject(), out, reverseRefs);
  }

  private static void collectStreams(final COSBase startNode, final Collection<COSStream> out,
      final Map<COSStream, List<Object[]>> reverseRefs) {
    // Membership is by instance, so a cycle back to an object already on the walk stops there.
    final Set<COSBase> seen = Collections.newSetFromMap(new IdentityHashMap<>(SEEN_INITIAL_CAPACITY));
    // The three arrays move together: slot i holds a node, plus either the dictionary and key it
    // came from or nulls when it came from an array or was the target of an indirect reference.
    COSBase[] nodes = new COSBase[256];
    COSDictionary[] parents = new COSDictionary[256];
    COSName[] keys = new COSName[256];
    int top = 0;
    nodes[top] = startNode;
    parents[top] = null;
    keys[top] = null;
    top++;
    while (top > 0) {
      top--;
      final COSBase node = nodes[top];
      final COSDictionary parentDict = parents[top];
      final COSName parentKey = keys[top];
      // Clearing popped slots stops the arrays from holding on to objects that have already been
      // visited.
      nodes[top] = null;
      parents[top] = null;
      keys[top] = null;
      if (node == null) {
        continue;
      }
      // This runs before the seen check, so a stream referenced from several dictionary entries
      // gets one triple per entry even though it is walked once. Array elements carry no parent or
      // key, so references held in arrays are not recorded.
      if (reverseRefs != null && node instanceof final COSObject ref && parentDict != null && parentKey != null
          && ref.getObject() instanceof final COSStream stream) {
        reverseRefs.computeIfAbsent(stream, k -> new ArrayList<>())
            .add(new Object[] {parentDict, parentKey, ref});
      }
      if (!seen.add(node)) {
        continue;
      }
      if (node instanceof final COSObject ref) {
        final COSBase target = ref.getObject();
        if (top >= nodes.length) {
          final int nl = nodes.length * 2;
          nodes = Arrays.copyOf(nodes, nl);
          parents = Arrays.copyOf(parents, nl);
          keys = Arrays.copyOf(keys, nl);
        }
        nodes[top] = target;
        parents[top] = null;
        keys[top] = null;
        top++;
        continue;
      }
      // A COSStream is also a COSDictionary, so after being collected its entries are pushed by
      // the next branch.
      if (node instanceof final COSStream stream) {
        out.add(stream);
      }
      if (node instanceof final COSDictionary dict) {
        final int entryCount = dict.size();
        if (top + entryCount > nodes.length) {
          // The arrays grow to at least the needed size. For example, with 256 slots, top at 250
          // and 20 entries, the new size is max(512, 270) = 512.
          final int nl = Math.max(nodes.length * 2, top + entryCount);
          nodes = Arrays.copyOf(nodes, nl);
          parents = Arrays.copyOf(parents, nl);
          keys = Arrays.copyOf(keys, nl);
        }
        for (final Map.Entry<COSName, COSBase> entry : dict.entrySet()) {
          nodes[top] = entry.getValue();
          parents[top] = dict;
          keys[top] = entry.getKey();
          top++;
        }
      } else if (node instanceof final COSArray arr) {
        final int size = arr.size();
        if (top + size > nodes.length) {
          final int nl = Math.max(nodes.length * 2, top + size);
          nodes = Arrays.copyOf(nodes, nl);
          parents = Arrays.copyOf(parents, nl);
          keys = Arrays.copyOf(keys, nl);
        }
        for (int i = 0; i < size; i++) {
          nodes[top] = arr.get(i);
          parents[top] = null;
          keys[top] = null;
          top++;
        }
      }
    }
  }
}
