/*
 * One Nodeform case object, whose Boxform method simply returns itself.
 */
package kiv.graph

case object Boxform extends Nodeform {
  def Boxform = this
}
