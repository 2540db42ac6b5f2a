package org.brarilio.tools.commons.misc;

import java.util.Arrays;
import java.util.IdentityHashMap;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Records marked-content claims of structure elements, grouped by their
 * owning page, and replays them in claim order into the parent tree of a
 * page.
 *
 * <p>Processing is bounded. Once more than the configured number of
 * structure elements (by default {@link #MAX_ELEMENTS}) were entered, the
 * store flags an overflow, and its replays deliver nothing rather than a
 * truncated list.
 *
 * <p>This store is not thread-safe.
 *
 * @param <V> Value type the replays deliver to the sink (e.g. a kids entry)
 */
public final class StructMcidClaims<V> {

	/**
	 * Default maximum number of structure elements entered.
	 */
	public static final int MAX_ELEMENTS = 2_000_000;

	/**
	 * Limit on the number of structure elements entered.
	 */
	private final int maxElements;

	/**
	 * Receives replayed claims.
	 *
	 * @param <V> Value type the replays deliver to the sink
	 */
	public interface Sink<V> {

		/**
		 * Receives one replayed claim.
		 *
		 * @param mcid Page-local MCID
		 * @param kid Kids entry
		 * @param structParent Parent tree key of the referencing page
		 */
		void claim(int mcid, V kid, int structParent);
	}

	/**
	 * Claims of one page, as parallel arrays in claim order.
	 */
	private static final class Bucket {

		/** Claim sequence number */
		int[] seq = new int[4];

		/** Page-local MCID */
		int[] mcid = new int[4];

		/** Parent tree key of the claiming page, -1 if it has none */
		int[] aux = new int[4];

		/** Kids entry */
		Object[] val = new Object[4];

		/** Number of claims */
		int n;

		/**
		 * Records a claim.
		 *
		 * @param s Claim sequence number
		 * @param m Page-local MCID
		 * @param v Kids entry
		 * @param a Parent tree key of the claiming page, -1 if it has none
		 */
		void add(
				final int s,
				final int m,
				final Object v,
				final int a) {
			// Four parallel arrays grow together on the same index, so capacity doubles for all of
			// them at once: 4, 8, 16 and so on.
			if (n == seq.length) {
				final int cap = n * 2;
				seq = Arrays.copyOf(seq, cap);
				mcid = Arrays.copyOf(mcid, cap);
				aux = Arrays.copyOf(aux, cap);
				val = Arrays.copyOf(val, cap);
			}
			seq[n] = s;
			mcid[n] = m;
			aux[n] = a;
			val[n] = v;
			n++;
		}
	}

	/**
	 * Claims keyed by the COS object of their owning page.
	 */
	private final IdentityHashMap<COSDictionary, Bucket> byPage = new IdentityHashMap<>();

	/**
	 * Claims without an owning page, replayed into every page.
	 */
	private final Bucket anyPage = new Bucket();

	/**
	 * Next claim sequence number, global across pages.
	 */
	private int seq;

	/**
	 * Structure elements entered so far.
	 */
	private int elements;

	/**
	 * True once the element limit was exceeded. Replays are then disabled
	 * for the remaining lifetime of the store.
	 */
	private boolean overflow;

	/**
	 * Standard constructor at the standard limit.
	 */
	public StructMcidClaims() {
		this(MAX_ELEMENTS);
	}

	/**
	 * Standard constructor at {@code maxElements} entered structure elements.
	 *
	 * @param maxElements Limit
	 */
	public StructMcidClaims(
			final int maxElements) {
		this.maxElements = maxElements;
	}

	/**
	 * Counts an entered structure element. Entering the
	 * {@code maxElements}-th element is the last one accepted: an overflow
	 * is only reported from the next element on.
	 *
	 * @return False if the element must not be processed because the limit
	 *  was exceeded; overflow is sticky
	 */
	public boolean enter() {
		// The counter keeps rising after overflow. With maxElements 2, the third enter() returns
		// false, and so does every later call.
		if (++elements > maxElements) {
			overflow = true;
		}
		return !overflow;
	}

	/**
	 * Returns true once the element limit was exceeded.
	 *
	 * @return True on overflow
	 */
	public boolean overflowed() {
		return overflow;
	}

	/**
	 * Returns the number of structure elements entered.
	 *
	 * @return Elements entered
	 */
	public int elements() {
		return elements;
	}

	/**
	 * Records a claim of a marked-content element owned by {@code owner}.
	 *
	 * @param owner Owning page; claims without an owner are replayed into
	 *  every page
	 * @param mcid Page-local MCID of the element
	 * @param kid Kids entry
	 * @param structParent Parent tree key of the page whose parent array
	 *  references the element, or -1 if that page has none
	 */
	public void add(
			final PDPage owner,
			final int mcid,
			final V kid,
			final int structParent) {
		// The sequence number is taken before the owner is checked, so owned and unowned claims
		// share one ordering. That lets replay merge them.
		final int s = seq++;
		if (owner == null) {
			anyPage.add(s, mcid, kid, structParent);
		} else {
			// Pages are keyed by COS object identity, not by equality. Two PDPage wrappers of the
			// same dictionary share one bucket.
			byPage.computeIfAbsent(owner.getCOSObject(), k -> new Bucket())
					.add(s, mcid, kid, structParent);
		}
	}

	/**
	 * Delivers, in claim order, the claims owned by {@code page} together
	 * with the claims without an owning page. Delivers nothing on overflow.
	 *
	 * @param page Page to replay the claims for
	 * @param sink Receives one entry per claim
	 */
	@SuppressWarnings("unchecked")
	public void replay(
			final PDPage page,
			final Sink<? super V> sink) {
		// Nothing is replayed once the element limit is exceeded, because a partial replay would
		// leave an incomplete parent tree.
		if (overflow) {
			return;
		}
		final Bucket own = byPage.get(page.getCOSObject());
		final Bucket any = anyPage;
		int i = 0;
		int j = 0;
		final int ni = own == null ? 0 : own.n;
		final int nj = any.n;
		while (i < ni || j < nj) {
			// Merge both buckets by claim sequence number
			if (j < nj && (i >= ni || own.seq[i] >= any.seq[j])) {
				sink.claim(any.mcid[j], (V) any.val[j], any.aux[j]);
				j++;
			} else {
				sink.claim(own.mcid[i], (V) own.val[i], own.aux[i]);
				i++;
			}
		}
	}
}
