/*
 * A tree of inclusive character ranges, each node carrying a list of ints. Children are appended
 * by the caller, who also sets each parent. Lookups descend to the innermost node holding an
 * offset. Bounds of -1 mark an empty node, which maps to ZeroLocation.
 */
package kiv.communication

import scala.collection.mutable.ListBuffer
import kiv.parser._

class ContextNode(val start: Int, var end: Int, val link: List[Int] = Nil) {

  var startLine: Int = 0
  var startColumn: Int = 0
  var endLine: Int = 0
  var endColumn: Int = 0

  var parent: ContextNode = null
  val children = ListBuffer[ContextNode]()

  /**
   * The length is inclusive, so start 3 and end 7 give 5.
   */
  def to_loc = if (is_empty) ZeroLocation else Location(startLine, startColumn, start, getLength)
  def to_endloc = if (is_empty) ZeroLocation else Location(endLine, endColumn, end, 0)
		  
  /**
   * A -1 in either bound marks the node empty, as generateEmptyContext produces.
   */
  def is_empty = (start == -1 || end == -1)
  def contains(index: Int): Boolean = (start <= index && index <= end)
  def contains(index1: Int, index2: Int): Boolean = (contains(index1) && contains(index2))
  def contains(ctx: ContextNode) : Boolean = contains(ctx.start, ctx.end)
  def getLength = (end - start) + 1
  def addChild(child: ContextNode): Unit = children += child

  override def toString(): String = "[start: " + start + ", end: " + end + ", link: " + link + "]"

  /**
   * The copy reuses the same child objects and leaves their parent fields untouched.
   */
  def copyWithNewLink(ln: List[Int], par : ContextNode = parent) : ContextNode = {
    val result = new ContextNode(start, end, ln)
    result.startLine = startLine
    result.startColumn = startColumn
    result.endLine = endLine
    result.endColumn = endColumn
    result.parent = par
    for(child <- children) result.children.append(child)
    result
  }
  
  // innermost context containing pos, or null if pos lies outside this node
  def getContext(pos: Int) : ContextNode = if (contains(pos)) children.iterator.map(chld => chld.getContext(pos)).find(res => res != null).getOrElse(this) else null
  def printLink() = link.mkString(" ")
  def getRawLink = link
  /**
   * Joins links from the root down, skipping empty parent strings to avoid a leading space; for
   * example, parent "1 2" and own List(3) give "1 2 3".
   */
  def getLink: String = if(parent == null) printLink() else { val parentLink = parent.getLink; parentLink match {case "" => printLink() case _ => parentLink + " " + printLink()} }  
  def printCtree(): String =
    "[" + start + "  " + end + " <" + printLink() + ">{" + ContextNode.printChildren(children.toList) + "}]"

}

object ContextNode {
  def printChildren(childs: List[ContextNode]) = childs.foldLeft("")((res, child) => res + child.printCtree())

  def generateEmptyContext(ln: List[Int] = Nil) = new ContextNode(-1, -1, ln)
}
