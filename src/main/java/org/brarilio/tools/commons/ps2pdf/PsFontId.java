/*
 * An empty final class that declares no members.
 */
package org.brarilio.tools.commons.ps2pdf;

final class PsFontId {
}
