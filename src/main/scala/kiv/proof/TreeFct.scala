/*
 * Walks proof trees in preorder using explicit worklists, putting a node's subtrees in front of
 * the remaining list. In the fold, collect and search helpers, nodes with seqp set are skipped
 * without visiting them. Other helpers select a node by its running number and check stored goal
 * tree paths against computed ones. A last group maps a premise number over a list of subtrees by
 * subtracting each tree's premno in turn, which is used to split goal infos, find a premise
 * sequent and merge replacement trees into the list.
 */
package kiv.proof

import kiv.printer.Prettyprint.lformat
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns._
import kiv.util.Destrfuns._
import kiv.util.ListFct
import kiv.util.Primitive._

import scala.annotation.tailrec

object TreeFct { 

def val_rotate_fmas_tree[A,B](con: A, hyps: B) = fail

/* ---------tree functions ------------- */

@tailrec
def reducetree_h[A](afun:(A,Tree) => A, tree_list: List[Tree], res : A): A = 
  // Folds afun over every non-seqp node in preorder; because subtrees are prepended to rest, a
  // node's whole subtree is folded before its right siblings.
  tree_list match{
    case Nil => res
    case t :: rest if t.seqp => reducetree_h(afun,rest,res)
    case t :: rest => reducetree_h(afun,(t.subtr)++rest,afun(res,t))}

def collecttree_h[A](afun:(Tree,List[Int]) => List[A], tree_list: List[(Tree, List[Int])]): List[A] = 
  tree_list match{
    case Nil => Nil
    // Unlike the other walkers this is not tail recursive, and results are concatenated in
    // preorder; ListFct.add_counts supplies the paths of the subtrees.
    case (t,p) :: rest if !t.seqp => afun(t,p) ::: collecttree_h(afun,ListFct.add_counts(t.subtr, p) ::: rest)
    case t::rest => collecttree_h(afun,rest)}

@tailrec
def findtree_h(afun:Tree => Boolean, tree_list: List[Tree]): Tree = 
  tree_list match{
    // Returns the first non-seqp node in preorder that satisfies afun; an exhausted worklist
    // throws fail rather than returning a default.
    case Nil => throw fail
    case t::rest if t.seqp => findtree_h(afun,rest)
    case t :: rest if afun(t) => t
    case t :: rest=> findtree_h(afun,(t.subtr)++rest)}

def findtree_plus_h[A](afun:(Tree,List[Int]) => A, tree_list: List[(Tree, List[Int])]) : A =  
  tree_list match{ 
    case Nil => throw fail
    case(t,p) :: rest if t.seqp => findtree_plus_h(afun,rest)
    case(t,p) :: rest => 
      val sus=t.subtr
      // Child paths extend the parent path with a 1-based index, e.g. p = List(2) with three
      // subtrees gives List(2,1), List(2,2), List(2,3).
      val nos=List.range(1,sus.length+1)
      val sups=nos.map(x => p:::List(x))
      var ntrs=Map2((x:Tree,y:List[Int]) => (x,y),sus,sups)
      orl(afun(t,p),findtree_plus_h(afun,ntrs:::rest))}

def inc_paths(no: Int, path : Treepath, max : Int): List[Treepath] = 
  // Yields max paths numbered no, no+1, …, e.g. no=1, max=3 gives inc_treepath of 1, 2 and 3;
  // max=0 gives Nil.
  if(max==0) Nil
  else { var ntp = path.inc_treepath(no)
         ntp :: inc_paths(no+1, path, max-1)}

@tailrec
def check_treepath_h(tree_list:List[Tree], pathlist : List[Treepath]) : Boolean =
// pathlist runs parallel to tree_list, so it needs at least as many entries; mismatches are only
// printed and the walk goes on, so every finished call returns true.
tree_list match{
  case Nil => true
  case t :: rest if t.seqp => 
    // A seqp node uses up its path but adds no child paths.
    check_treepath_h(rest,pathlist.tail)
  case t :: rest => 
    val path=pathlist.head
    val comm=t.comment
    if(!comm.cosicommentp) println(lformat("Bad tree comment ~%~A~%at ~A",comm,path))
	else{
          val treepath = comm.cominfo.goaltreepath
          if(treepath != path) 
	     println(lformat("Bad treepath ~A at ~A",comm.cominfo.goaltreepath,path))
         }
     val newtrees = t.subtr
     val newpaths = inc_paths(1, path, newtrees.length) 
    check_treepath_h(newtrees:::rest, newpaths:::pathlist.tail)
}

def divide_goalinfos(tree_list:List[Tree] , ginfos : List[Goalinfo]) : List[List[Goalinfo]] =
tree_list match{
  case Nil => 
     if(ginfos == Nil) Nil
     else breakany("Warning: In divide-goalinfos empty tree-list but not empty goalinfos!")
  case t::rest => 
    // Cuts ginfos into consecutive chunks sized by each tree's premno, e.g. premnos 2 and 1 with
    // [a,b,c] give [[a,b],[c]]; leftover infos at the end hit the Nil warning.
    val len=t.premno
    if(len > ginfos.length){
      break("Warning: In divide-goalinfos more open goals than goalinfos!")}
    val (infos1,restinfos)=ginfos.splitAt(len)
    infos1::divide_goalinfos(rest,restinfos)
  }

def divide_subtreesandgoalinfos[A](tree_list:List[Tree] , ginfos : List[A]) : List[Tuple2[Tree,List[A]]] =
tree_list match{
  case Nil => 
     if(ginfos == Nil) Nil
     else breakany("Warning: In divide-goalinfos empty tree-list but not empty goalinfos!")
  case t::rest => 
    val len=t.premno
    if(len > ginfos.length){
      break("Warning: In divide-goalinfos more open goals than goalinfos!")}
    // Same chunking as divide_goalinfos, but each chunk stays paired with its tree.
    val infos1=ginfos.take(len)
    val restinfos=ginfos.drop(len)
    (t,infos1)::divide_subtreesandgoalinfos(rest,restinfos)
  }

@tailrec
def tree_select_h2(tree_list: List[Tree],pos:Int,no: Int): Tree = 
  tree_list match{
    // pos is the number of the head tree; a seqp node takes one number, and nodecount_plus lets a
    // whole subtree be skipped when no lies beyond it.
    case Nil => throw breakany(lformat("Illegal number ~A in tree-select.",no))
    case t::rest if pos == no => t
    case t::rest if t.seqp => tree_select_h2(rest,pos+1,no)
    case t::rest => 
      val co = pos + t.nodecount_plus 
      if(no > co) tree_select_h2(rest,co,no)
      else tree_select_h2(t.subtr:::rest, pos+1,no)}

//Complicated function for coupling a prem with a son and a pos

def next_subtr_to_prem(prem_no: Int, tree_list : List[Tree]) : (Int,Int) = 
  tree_list match{
    case Nil => throw fail
    // Returns (premise number inside the owning subtree, 1-based subtree index), e.g. premnos
    // [2,3] and prem_no 4 give (2,2); running out of trees throws fail.
    case t :: rest if (t.premno < prem_no) => {
      val help = next_subtr_to_prem(prem_no - t.premno, rest)
      (help._1, 1 + help._2)
      }
    case _  =>  (prem_no,1)}

def add_localsimprules(csimprus:List[Csimprule], pextras : List[Proofextra]) : List[Proofextra] =
   pextras match{
     // Prepends csimprus to the first Concretesimprules entry, or appends a new one at the end
     // when there is none; other entries keep their order.
     case Nil => List(Concretesimprules(csimprus))
     case h :: rest if h.concretesimprulesp => 
       val thecsimprus=h.theconcretesimprules
       Concretesimprules(csimprus:::thecsimprus) :: rest 
     case h :: rest => h :: add_localsimprules(csimprus,rest)}

@tailrec
def prem_treelist(treelist: List[Tree], no : Int): Seq =
{ val carno = treelist.head.premno
  if(no <= carno) treelist.head.prem_tree(no)
  else prem_treelist(treelist.tail, no-carno)}

def combine_treelist(treelist: List[Tree],trees : List[Tree], nos:List[Int], offset : Int) : List[Tree] =
  if(treelist == Nil) Nil
  else{              
    val cdroffset=offset+treelist.head.premno
    val cdrtreelist=treelist.tail
    val cartreelist=treelist.head
    val (cartreesandnos,cdrtreesandnos)=
                    // A number below cdroffset goes to the head tree, e.g. offset 0 and head
                    // premno 2 send 0 and 1 to the head while 2 is passed on with offset 2.
                    Map2((x:Tree,y:Int) => (x,y),trees,nos).partition((xy) => xy._2 < cdroffset)
    val cartrees=fsts(cartreesandnos)
    val carnos=snds(cartreesandnos)
    val cdrtrees=fsts(cdrtreesandnos)
    val cdrnos=snds(cdrtreesandnos)
    val cdrcombinedtreelist=if(cdrnos!=Nil) combine_treelist(cdrtreelist,cdrtrees,cdrnos,cdroffset) else cdrtreelist
    val carcombinedtreelist= if(carnos!=Nil) cartreelist.combine_trees(cartrees,carnos,offset) else cartreelist
    // When neither part changed, the original list is returned, so callers can detect no change by
    // reference equality and sharing is kept.
    if((cdrcombinedtreelist eq cdrtreelist) && (carcombinedtreelist eq cartreelist)) treelist
    else carcombinedtreelist :: cdrcombinedtreelist}

//The same as above, but destructive
def dcombine_treelist(treelist : List[Tree],trees : List[Tree], nos:List[Int], offset : Int) : List[Tree] =
  if(treelist == Nil) Nil
  else{              
    val cdroffset=offset+treelist.head.premno
    val cdrtreelist=treelist.tail
    val cartreelist=treelist.head
    val (cartreesandnos,cdrtreesandnos)=
                    Map2((x:Tree,y:Int) => (x,y),trees,nos).partition((xy) => xy._2 < cdroffset)
    val cartrees=fsts(cartreesandnos)
    val carnos=snds(cartreesandnos)
    val cdrtrees=fsts(cdrtreesandnos)
    val cdrnos=snds(cdrtreesandnos)
    val cdrcombinedtreelist=if(cdrnos!=Nil) dcombine_treelist(cdrtreelist,cdrtrees,cdrnos,cdroffset) else cdrtreelist
    val carcombinedtreelist= if(carnos!=Nil) cartreelist.dcombine_trees(cartrees,carnos,offset) else cartreelist
    // Instead of building a new cons, writes the combined head and tail back into treelist's own
    // cell.
    setHead(treelist,carcombinedtreelist)
    setTail(treelist,cdrcombinedtreelist)
    }

}
