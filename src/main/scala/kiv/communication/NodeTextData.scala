/*
 * Immutable case-class record that pairs a node number with a string of text and an above flag.
 */
package kiv.communication

case class NodeTextData(nodeno: Int, x: Int, y: Int, text: String, above: Boolean)
