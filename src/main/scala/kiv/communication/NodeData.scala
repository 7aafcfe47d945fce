/*
 * Immutable case-class record that groups a node's integer fields with a comment string and a
 * one-character typ, compared by value.
 */
package kiv.communication

case class NodeData(nodeno: Int, seqno: Int, x: Int, y: Int, w: Int, 
h: Int, color: Int, comment: String, typ: Char)
