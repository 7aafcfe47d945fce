/*
 * Changes the comment text of the node reached by a path of child indices, rebuilding each node on
 * the way back up.
 */
package kiv.command

import kiv.proof._
import kiv.proof.TreeConstrs._

import kiv.util.Basicfuns._

trait TreecommentTree { this: Tree =>
  def set_comment(newcom : Comment) = 
      this match {case Ttree(c, s, t, y, _) => mkttree(c, s, t, newcom)
		  case Btree(c, l, t, y, _)=> mkbtree(c, l, t, newcom)
		  case Vtree(c, s, y, _)=> mkvtree(c, s, newcom)
          case _ =>
            print_warning_anyfail("Unsupported tree type in update-comment-text.")}

  def set_subtree(pos : Int, newsub : Tree) : Tree =
    this match
      { case Ttree(x, l, y, z, _) => mkttree(x,set(pos,newsub,l),y,z)
		  case Btree(x, l, y, z, _) => mkbtree(x,set(pos,newsub,l),y,z)
		  case Vtree(x, l, z, _) => mkvtree(x,set(pos,newsub,l),z)
          case _ =>
            print_warning_anyfail("Unsupported tree type in update-comment-text.")}
  
  def update_comment_text(path: List[Int], newcomtext : String) : Tree = {
    // An empty path targets this node. Path List(2, 1) edits the first child of the second child,
    // because each index is decreased by one for subtr.
    if(path.isEmpty) set_comment(comment.set_comtext(newcomtext))
    else {val idx_son = path.head
          val son = subtr(idx_son-1)
          val newson = son.update_comment_text(path.tail, newcomtext)
          // set_subtree receives the unreduced index, as given in the path.
          set_subtree(idx_son, newson)}
  }

}
