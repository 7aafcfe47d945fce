/*
 * Records which output ranges of the pretty printer belong to which source links, as a tree of
 * ContextNode objects, and answers queries on that tree. A PPContext is driven by paired
 * beginnode/endnode calls. beginnode opens a child under the current node, taking line and column
 * from the Printenv; endnode closes it and climbs back. The companion object maps an output index
 * or region to the concatenated links of the enclosing nodes, selects the node reached by a link
 * path, and turns it into a Marking; rtree_print dumps the tree for debugging.
 */
package kiv.printer

import kiv.util.Primitive
import kiv.communication.{ContextNode, Marking, MarkingType}

import scala.annotation.tailrec
import scala.collection.mutable.ListBuffer
import kiv.util.Basicfuns.get
import java.util.ArrayList

/**
 * Mutable class for communication between pretty printer and the PIDE,
 * e.g. for remenbering spec source pos. <-> output pos. correspondencies
 * and line/col informations */
class PPContext(printenv: Printenv){

  var lineindex:Int = 0

  var ctxtplus: ContextNode = new ContextNode(-1,-1) // dirty trick: ctxtplus is the faked parent of the root
  var current: ContextNode = ctxtplus

  /**
   * Only valid after the first beginnode call, because the first node opened under the fake parent
   * acts as the root.
   */
  def ctxttree: ContextNode = ctxtplus.children(0)

  /**
   * Start and end both begin at pos; endnode later sets the real end.
   */
  def beginnode(link: List[Int], pos: Int){
    val newnode = new ContextNode(pos, pos, link)
    add_child(current, newnode)
    newnode.startLine = printenv.lines
    newnode.startColumn = printenv.pos
    current = newnode
  }

  def add_child(current: ContextNode, newnode: ContextNode) {
    current.addChild(newnode)
    newnode.parent=current
  }

  /**
   * end and endColumn are stored inclusive, hence the minus one. Calls must nest with beginnode,
   * since current moves back to the parent here.
   */
  def endnode(endpos: Int){
    val father = current.parent
    current.end = endpos-1
    current.endLine = printenv.lines
    current.endColumn = printenv.pos-1
    current = father
  }
}

object PPContext {

  /** PP stuff: rtree pretty print: */
  def rtree_print(node: ContextNode): String = {
    val s = new StringBuilder
    rtree_print_h(s, node, "", 15)
    s.toString()
  }

  def rtree_print_h(s: StringBuilder, node: ContextNode, tab: String, level: Int) {
    // Depth cap: once 15 levels have been printed, the rest of the subtree becomes "...".
    if (level == 0) s.append("...")
    else {
      s.append("(" + node.printLink + ")-")
      s.append("[" + node.start + ", " + node.end + "]()")
      val ch = node.children
      var i = 0
      while (i < ch.size) {
        val child = ch(i)
        i += 1
        // The last child is drawn with "\-" and its subtree is indented with spaces; earlier
        // children use "|-" and keep a "|" guide line for their siblings.
        val last = i == ch.size
        s.append("\n");
        s.append(tab)
        if (last) {
          s.append("\\-");
        }
        else {
          s.append("|-");
        }
        rtree_print_h(s, child, tab + (if (last) "   " else "|   "), level - 1)
      }
    }
  }

  def List_to_JavaList(x:List[Int]) : ArrayList[java.lang.Integer] = {
    val len = x.length
    val res = new ArrayList[java.lang.Integer](len)

    for(i <- 0 until len){
      // get receives positions 1 to len while the Java list is filled at indices 0 to len-1.
      res.add(i, get(i+1, x): Int)
    }
    res
  }

  val CTUNK = '?'
  val CTNEG = 'N'
  val CTPOS = 'P'

  @tailrec
  def find_son(sons: ListBuffer[ContextNode], pos: Int, len: Int, index: Int): ContextNode = {
    // Scans children from pos upward and returns the first whose range contains index, or null
    // when none does.
    if (pos < len) {
      if (sons(pos).contains(index)) sons(pos)
      else find_son(sons, pos + 1, len, index)
    } else null
  }

  /**
   * Concatenates the raw links along the chain of first matching children below ctree; ctree's own
   * link is not included.
   */
  def ctree_path_rec(ctree:ContextNode, index: Int): List[Int] = {
    val sons = ctree.children
    val son = find_son(sons, 0, sons.size, index)
    if (son == null) Nil
    else Primitive.append(son.getRawLink, ctree_path_rec(son, index))
  }

  def ctree_path(ctree: ContextNode, index: Int): (Boolean, List[Int]) = {
    // The flag tells whether the root covers index at all, since an empty path also results when
    // the root is the innermost match.
    if (ctree.contains(index)) (true, ctree_path_rec(ctree, index))
    else (false, Nil)
  }

  @tailrec
  def find_son_region(sons: ListBuffer[ContextNode], pos: Int, len: Int, begin: Int, end: Int): ContextNode = {
    if (pos < len) {
      if (sons(pos).contains(begin, end)) sons(pos)
      else find_son_region(sons, pos + 1, len, begin, end)
    } else null
  }

  /**
   * Same walk as ctree_path_rec, but a child must contain the whole begin..end region.
   */
  def ctree_path_region_rec(ctree: ContextNode, begin: Int, end: Int): List[Int] = {
    val sons = ctree.children
    val son = find_son_region(sons, 0, sons.size, begin, end)
    if (son == null) Nil
    else Primitive.append(son.getRawLink, ctree_path_region_rec(son, begin, end))
  }

  def ctree_path_region(ctree: ContextNode, begin: Int, end: Int): (Boolean, List[Int]) = {
    if (ctree.contains(begin, end)) (true, ctree_path_region_rec(ctree, begin, end))
    else (false, Nil)
  }

  /**
   * returns true when link and path agree until end of minimal length
   * of the two; means [] agree with any path, 1::1::1::[] with 1::1::1::1
   */
  @tailrec
  def agree_until_minlen(link:List[Int], path:List[Int]) : Boolean = {
    // Example: [1,2] and [1,3,4] differ at the second element and give false.
    if(path.isEmpty) true
    else if (link.isEmpty) true
    else if (link.head != path.head) false
    else agree_until_minlen(link.tail, path.tail)
  }

  /**
   * get the ctxt tree for the path ; tries to find unique result
   */
  def ctree_select(rtree:ContextNode, path : List[Int]): ContextNode =
    // An empty path selects rtree itself.
    if(path==Nil) rtree
    else {
      // Example: for path [1,2,3], a son with link [1,2] agrees and is searched further with [3].
      // A son with an empty link agrees with every path and is searched with the path unchanged.
      var sons = rtree.children.filter(son=> agree_until_minlen(son.getRawLink, path))
      if(sons.isEmpty)
        null
      else if(sons.length==1)
        ctree_select(sons.head, path.drop(sons.head.getRawLink.size)) 
      else{
        println("ctree_select: "+sons.length+" possible continuations for "+path) 
        // With several candidates, each is searched fully and a result is returned only if exactly
        // one branch succeeds; otherwise the result is null.
        var all_results = sons.map( son=> ctree_select(son, path.drop(son.getRawLink.size)))
        var ok_results = all_results.filter(_!=null)
        if(ok_results.length == 1 ) ok_results.head // in this case could return it
        else if (ok_results.isEmpty)  
          null
        else{
          println("ctree_select: "+ok_results.length+" results (shouldn't happen but does ?). Returning no result")
          null
        }
      }
    }

  /**
   * returns a marking with markingtype mt from start to end of
   * ctree node, selected by an unqiue path
   * */
  def ctree_select_markings(ctree:ContextNode,path:List[Int],mt:MarkingType,warn:Boolean) : Marking= {
    var intvl:ContextNode =  ctree_select(ctree, path)
    // The marking spans from the node's start over its getLength. A null result, optionally warned
    // about on stderr, means no unique node matched the path.
    if(intvl !=null) new Marking(intvl.start,intvl.getLength, mt) 
    else {
      if(warn) 
	System.err.println("Warning: Could not find markings for illegal path:"+path) 
      null
    }
  }
}
