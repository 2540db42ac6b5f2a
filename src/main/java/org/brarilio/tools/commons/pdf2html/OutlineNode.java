/*
 * Tree node for a single outline entry, its link, and its children.
 */
package org.brarilio.tools.commons.pdf2html;

import java.util.ArrayList;
import java.util.List;

final class OutlineNode {
    String title; String href; final List<OutlineNode> children = new ArrayList<>();  // href = "#" anchor or null
}
