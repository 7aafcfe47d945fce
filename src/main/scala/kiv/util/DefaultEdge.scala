/*
 * Edge value naming a source node and a target node of any node type.
 */
package kiv.util

case class DefaultEdge[Node]( override val source : Node, override val target : Node ) extends GenericEdge[Node]
