/*
 * Finds streams whose raw bytes and dictionaries are equivalent and makes them share one copy. run
 * gathers the streams and their reverse references through StreamCollector. duplicateGroups
 * narrows candidates first by declared length and a few dictionary entries, then by a SHA-256 key
 * over the raw bytes and a canonical serialization of the dictionary. redirect then either points
 * each duplicate's referencing entries at the kept stream's indirect reference, or copies the kept
 * stream's bytes into the duplicate. Computed keys and identity numbers are cached in instance
 * maps that persist across calls on the same instance.
 */
package org.brarilio.tools.commons.pdfcompressor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Identifies identical COSStreams and redirects all their references to a
 * single canonical stream.
 */
final class StreamDeduplicator {

  private static final Logger LOG = Logger.getLogger(StreamDeduplicator.class.getName());

  /**
   * Beyond this nesting level, dictionaries and arrays are written as identity numbers instead of
   * being serialized.
   */
  private static final int MAX_DEPTH = 8;
  /**
   * Values under these keys are written by identity, so serialization does not climb back into the
   * objects that contain the stream.
   */
  private static final Set<COSName> UP_KEYS = Set.of(COSName.PARENT, COSName.P);
  /**
   * These keys are skipped only on stream dictionaries, so two streams that differ just in /Length
   * or /Metadata can still match.
   */
  private static final Set<COSName> IGNORED_KEYS = Set.of(COSName.LENGTH, COSName.METADATA);

  private final PDDocument doc;
  /**
   * streamKeys caches one key per stream instance. identities numbers each object written by
   * identity, in order of first appearance.
   */
  private final Map<COSStream, String> streamKeys = new IdentityHashMap<>();
  private final Map<COSBase, Integer> identities = new IdentityHashMap<>();

  StreamDeduplicator(final PDDocument doc) {
    this.doc = doc;
  }

  void run() {
    final List<COSStream> allStreams = new ArrayList<>();
    final Map<COSStream, List<Object[]>> reverseRefs = new IdentityHashMap<>();
    StreamCollector.collectStreamsFromCatalog(doc, allStreams, reverseRefs);
    for (final List<COSStream> group : duplicateGroups(allStreams, reverseRefs)) {
      // The first stream of each group is the keeper chosen by KEEP_ORDER; every other stream is
      // redirected to it.
      final COSStream canonical = group.get(0);
      for (int i = 1; i < group.size(); i++) {
        redirect(group.get(i), canonical, reverseRefs);
      }
    }
  }

  List<List<COSStream>> duplicateGroups(final List<COSStream> allStreams,
      final Map<COSStream, List<Object[]>> reverseRefs) {
    final Set<COSName> fontFileKeys = Set.of(
        COSName.getPDFName("FontFile"),
        COSName.getPDFName("FontFile2"),
        COSName.getPDFName("FontFile3"));

    final List<COSStream> streams = new ArrayList<>(allStreams);
    // Sorting first makes bucket contents, and so each group before its final sort, follow
    // object-key order.
    streams.sort(DOCUMENT_ORDER);
    final Map<String, List<COSStream>> candidates = new LinkedHashMap<>();
    for (final COSStream stream : streams) {
      // A missing /Length reads as -1, so such streams are skipped along with any shorter than 512
      // bytes.
      final long length = stream.getLong(COSName.LENGTH, -1);
      if (length < 512) {
        continue;
      }
      final List<Object[]> refs = reverseRefs.get(stream);
      // A stream that any recorded dictionary entry reaches under a FontFile, FontFile2 or
      // FontFile3 key is never deduplicated.
      if (refs != null && refs.stream().anyMatch(r -> fontFileKeys.contains((COSName) r[1]))) {
        continue;
      }
      // Only streams in the same bucket are hashed against each other. For example, all 1024-byte
      // streams with the same fingerprint share the bucket "1024|" followed by that fingerprint.
      final String bucket = length + "|" + streamDictFingerprint(stream);
      candidates.computeIfAbsent(bucket, k -> new ArrayList<>()).add(stream);
    }
    final List<List<COSStream>> groups = new ArrayList<>();
    for (final List<COSStream> bucket : candidates.values()) {
      if (bucket.size() < 2) {
        continue;
      }
      final Map<String, List<COSStream>> equal = new LinkedHashMap<>();
      for (final COSStream stream : bucket) {
        try {
          // Each top-level stream starts with a fresh, empty path set. A stream whose bytes or
          // nested objects throw is left out of every group.
          final String hashKey = streamKey(stream, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
          equal.computeIfAbsent(hashKey, k -> new ArrayList<>()).add(stream);
        } catch (final Exception e) {
          // streams that cannot be read are left out
        }
      }
      for (final List<COSStream> group : equal.values()) {
        if (group.size() > 1) {
          group.sort(KEEP_ORDER);
          groups.add(group);
        }
      }
    }
    return groups;
  }

  /** Sorts by object key; streams without a key come last. */
  static final Comparator<COSStream> DOCUMENT_ORDER = Comparator
      .comparing(COSBase::getKey, Comparator.nullsLast(Comparator.naturalOrder()));

  /** Prefer a stream with /Metadata as the keeper; ties keep document order. */
  static final Comparator<COSStream> KEEP_ORDER =
      Comparator.<COSStream, Boolean>comparing(s -> s.getItem(COSName.METADATA) == null)
          .thenComparing(DOCUMENT_ORDER);

  private static void redirect(final COSStream duplicate, final COSStream canonical,
      final Map<COSStream, List<Object[]>> reverseRefs) {
    // When both streams have recorded references, the duplicate is detached by rewriting the
    // entries that point at it. Its object stays in the graph.
    final List<Object[]> dupRefs = reverseRefs.get(duplicate);
    final List<Object[]> canonRefs = reverseRefs.get(canonical);
    if (dupRefs != null && canonRefs != null && !canonRefs.isEmpty()) {
      // Slot 2 of a triple is the COSObject wrapper. Reusing the canonical's first wrapper makes
      // every rewritten entry point at the same indirect object.
      final COSObject canonWrapper = (COSObject) canonRefs.get(0)[2];
      for (final Object[] ref : dupRefs) {
        final COSDictionary dict = (COSDictionary) ref[0];
        final COSName key = (COSName) ref[1];
        dict.setItem(key, canonWrapper);
      }
      LOG.fine(() -> "Dedup: redirected " + dupRefs.size() + " reference(s) to canonical stream");
      return;
    }
    // This branch runs when either stream has no recorded reference. The duplicate keeps its
    // identity but takes the canonical's encoded bytes, filter chain and decode parameters.
    try {
      final byte[] canonRaw;
      try (final InputStream is = canonical.createRawInputStream()) {
        canonRaw = is.readAllBytes();
      }
      try (final OutputStream os = duplicate.createRawOutputStream()) {
        os.write(canonRaw);
      }
      final COSBase canonFilter = canonical.getItem(COSName.FILTER);
      if (canonFilter != null) {
        duplicate.setItem(COSName.FILTER, canonFilter);
      } else {
        duplicate.removeItem(COSName.FILTER);
      }
      // Both the full and the abbreviated parameter keys are copied or removed, so parameters from
      // the duplicate's old encoding do not survive.
      for (final COSName parmsKey : new COSName[] {COSName.DECODE_PARMS, COSName.DP}) {
        final COSBase canonDecodeParms = canonical.getItem(parmsKey);
        if (canonDecodeParms != null) {
          duplicate.setItem(parmsKey, canonDecodeParms);
        } else {
          duplicate.removeItem(parmsKey);
        }
      }
      // The raw stored bytes are copied without decoding, so /Length is their count.
      duplicate.setLong(COSName.LENGTH, canonRaw.length);
      LOG.fine(() -> "Dedup (byte copy fallback): synchronized bytes from canonical");
    } catch (final Exception e) {
      LOG.log(Level.FINE, "Stream dedup failed", e);
    }
  }

  /**
   * Builds a cheap pre-filter from seven entries, each written as name=value; absent entries add
   * nothing.
   */
  private static String streamDictFingerprint(final COSStream stream) {
    final StringBuilder fp = new StringBuilder();
    for (final COSName key : List.of(COSName.TYPE, COSName.SUBTYPE, COSName.WIDTH, COSName.HEIGHT,
        COSName.BITS_PER_COMPONENT, COSName.COLORSPACE, COSName.FILTER)) {
      final COSBase val = stream.getItem(key);
      if (val != null) {
        fp.append(key.getName()).append('=').append(val).append(';');
      }
    }
    return fp.toString();
  }

  private String streamKey(final COSStream stream, final int depth, final Set<COSBase> path) throws IOException {
    String key = streamKeys.get(stream);
    if (key != null) {
      return key;
    }
    final byte[] raw;
    try (final InputStream is = stream.createRawInputStream()) {
      raw = is.readAllBytes();
    }
    // The raw bytes are hashed first, and the dictionary serialization is appended after a '|'
    // separator.
    final StringBuilder sb = new StringBuilder(bytesToHex(sha256(raw))).append('|');
    // The stream stays on the path while its own dictionary is serialized, so a reference back to
    // it is written as an identity number.
    path.add(stream);
    appendDict(sb, stream, depth, path);
    path.remove(stream);
    // Hashing the combined text gives a fixed 64-hex-character key whatever the size of the
    // dictionary.
    key = bytesToHex(sha256(sb.toString().getBytes(StandardCharsets.UTF_8)));
    streamKeys.put(stream, key);
    return key;
  }

  private void appendDict(final StringBuilder sb, final COSDictionary dict, final int depth, final Set<COSBase> path)
      throws IOException {
    // A TreeMap sorted by key name makes the serialization independent of entry order.
    final Map<String, COSBase> sorted = new TreeMap<>();
    for (final Map.Entry<COSName, COSBase> e : dict.entrySet()) {
      if (dict instanceof COSStream && IGNORED_KEYS.contains(e.getKey())) {
        continue;
      }
      sorted.put(e.getKey().getName(), e.getValue());
    }
    sb.append('{');
    for (final Map.Entry<String, COSBase> e : sorted.entrySet()) {
      sb.append('/').append(e.getKey()).append(' ');
      // The key string is turned back into a COSName so it can be checked against UP_KEYS.
      if (UP_KEYS.contains(COSName.getPDFName(e.getKey()))) {
        appendIdentity(sb, e.getValue());
      } else {
        appendValue(sb, e.getValue(), depth + 1, path);
      }
      sb.append(';');
    }
    sb.append('}');
  }

  private void appendValue(final StringBuilder sb, final COSBase value, final int depth, final Set<COSBase> path)
      throws IOException {
    // Indirect references are resolved, so a value held directly and the same value held through a
    // reference serialize alike.
    final COSBase v = value instanceof final COSObject co ? co.getObject() : value;
    if (v == null || v instanceof COSNull) {
      sb.append("null");
    } else if (v instanceof COSDictionary || v instanceof COSArray) {
      // Past MAX_DEPTH, or on reaching an object already on the current path, the value is written
      // as an identity number. This bounds the work and ends cycles.
      if (depth > MAX_DEPTH || path.contains(v)) {
        appendIdentity(sb, v);
      } else if (v instanceof final COSStream cs) {
        // A nested stream contributes its own cached key, which includes a hash of its bytes.
        sb.append("stream ").append(streamKey(cs, depth, path));
      } else if (v instanceof final COSDictionary cd) {
        path.add(v);
        appendDict(sb, cd, depth, path);
        path.remove(v);
      } else {
        final COSArray arr = (COSArray) v;
        path.add(v);
        sb.append('[');
        for (final COSBase item : arr) {
          appendValue(sb, item, depth + 1, path);
          sb.append(',');
        }
        sb.append(']');
        path.remove(v);
      }
    } else if (v instanceof COSName) {
      sb.append('/').append(((COSName) v).getName());
    } else if (v instanceof final COSString cs) {
      // String bytes are written in hex, so any byte value is written unambiguously.
      sb.append('<').append(bytesToHex(cs.getBytes())).append('>');
    } else {
      // Other values are written as class name plus text, so integer 1 and real 1 produce
      // different output.
      sb.append(v.getClass().getSimpleName()).append(' ').append(v);
    }
  }

  private void appendIdentity(final StringBuilder sb, final COSBase value) {
    final COSBase v = value instanceof final COSObject co ? co.getObject() : value;
    // Numbers are handed out in first-seen order from one map shared by all keys, so an object
    // gets the same number in every key. For example, the first object gets 0 and the next gets 1.
    // A null target gets -1.
    sb.append('@').append(v == null ? -1 : identities.computeIfAbsent(v, k -> identities.size()));
  }

  private static byte[] sha256(final byte[] data) {
    try {
      final MessageDigest md = MessageDigest.getInstance("SHA-256");
      return md.digest(data);
    } catch (final NoSuchAlgorithmException e) {
      // Every Java platform is required to provide SHA-256, so this exception only wraps the
      // checked exception.
      throw new RuntimeException(e);
    }
  }

  private static String bytesToHex(final byte[] bytes) {
    final StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (final byte b : bytes) {
      // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
