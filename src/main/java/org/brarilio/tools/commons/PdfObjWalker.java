/*
 * Walks a PDF object graph breadth-first from a root, by default the document catalog, and hands
 * each object to a consumer the first time it is reached. A shared visited set and FIFO queue
 * drive start(); collectStreams builds on start to gather every stream it meets.
 */
package org.brarilio.tools.commons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.function.Consumer;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;

public class PdfObjWalker {
    protected COSBase root;
    /**
     * Never cleared, so a second start on the same walker finds the root already visited and does
     * nothing.
     */
    protected HashSet<COSBase> visitedObjects = new HashSet<>();
    protected LinkedList<COSBase> queue = new LinkedList<>();
    /**
     * Peak queue length seen during start(), kept across calls.
     */
    protected int maxQueueSize;
    protected Consumer<COSBase> consumer;

    public PdfObjWalker(COSBase root) {
        this(root, null);
    }

    public PdfObjWalker(COSBase root, Consumer<COSBase> consumer) {
        this.root = root;
        this.consumer = consumer;
    }

    public PdfObjWalker(PDDocument doc) {
        this(doc.getDocumentCatalog().getCOSObject(), null);
    }

    public PdfObjWalker(PDDocument doc, Consumer<COSBase> consumer) {
        this(doc.getDocumentCatalog().getCOSObject(), consumer);
    }

    protected void handle(COSBase obj) {
        if (consumer != null) {
            consumer.accept(obj);
        }
    }

    /**
     * Objects already visited are skipped, but an object can still be queued twice before its
     * first visit; walkNext rechecks it.
     */
    private void addToQueue(COSBase base) {
        if (visitedObjects.contains(base)) {
            return;
        }
        queue.addLast(base);
    }

    private void walkNext(COSBase base) {
        if (visitedObjects.contains(base)) {
            return;
        }
        visitedObjects.add(base);
        handle(base);

        if (base instanceof COSDictionary dict) {
            for (COSName name : dict.keySet()) {
                // getItem keeps indirect references unresolved; the COSObject branch below then
                // queues their targets, so the consumer sees both the reference and its target.
                COSBase item = dict.getItem(name);
                addToQueue(item);
            }
        } else if (base instanceof COSArray arr) {
            for (int i = 0; i < arr.size(); i++) {
                addToQueue(arr.get(i));
            }
        } else if (base instanceof COSObject obj) {
            addToQueue(obj.getObject());
        }
    }

    public void start() {
        if (root == null) {
            return;
        }
        // The root is seeded once, and each visit appends its children, which gives level-by-level
        // order.
        queue.addFirst(root);
        while (queue.size() > 0) {
            maxQueueSize = Math.max(maxQueueSize, queue.size());
            walkNext(queue.removeFirst());
        }
    }

    public void start(Consumer<COSBase> consumer) {
        setConsumer(consumer);
        start();
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public Consumer<COSBase> getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer<COSBase> consumer) {
        this.consumer = consumer;
    }

    public COSBase getRoot() {
        return root;
    }

    public HashSet<COSBase> getVisitedObjects() {
        return visitedObjects;
    }

    /**
     * Streams are dictionaries, so their dictionary entries are walked as well. Each stream found
     * is wrapped in a PDStream.
     */
    public ArrayList<PDStream> collectStreams() {
        ArrayList<PDStream> streams = new ArrayList<>();

        start(obj -> {
            if (obj instanceof COSStream) {
                streams.add(new PDStream((COSStream) obj));
            }
        });

        return streams;
    }
}
