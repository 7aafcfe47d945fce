/*
 * Holds a parsed mapping as two lists: symbol maps and symbol renamings.
 */
package kiv.parser

import kiv.util.KivType

case class PreMapping(presymmaplist : List[PreSymmap],
                      presymrenlist : List[PreSymren]) extends KivType
