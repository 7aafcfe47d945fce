package kiv.util

/**
 * A directed edge of a MultiGraph, from source to target.
 */
trait GenericEdge[Node] {
  def source : Node
  def target : Node
}
