package kiv.proof

import kiv.command.{PrunetreeTree, ShowSeqTree, TreecommentTree}
import kiv.gui.PTTree
import kiv.printer.Prettyprint.lformat
import kiv.latex.LatexHistoryTree
import kiv.lemmabase.{BeginProofTree, RenameLemmasTree}
import kiv.printer.{Prepenv, Prepobj}
import kiv.simplifier.PredtestTree
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Primitive, Typeerror}

import scala.annotation.tailrec

/**
 * A proof tree. A leaf is a sequent (Seq), an inner node is a Vtree, Btree or Ttree whose
 * conclusion is concl and whose subtrees are subtr. The open premises of a tree are its leaves,
 * numbered from 1 left to right; premno is their number.
 */
abstract class Tree extends KivType with PTTree
  with LatexHistoryTree with ShowSeqTree with TreecommentTree with PrunetreeTree
  with BeginProofTree with RenameLemmasTree with PredtestTree with kiv.gui.PaintTreeTree with kiv.command.DividetreeTree {

  def concl : Seq
  def premno : Int
  def seqp : Boolean = false
  def vtreep : Boolean = false
  def btreep : Boolean = false
  def ttreep : Boolean = false

  /**
   * Accessors of the inner nodes; a sequent has none of them.
   */
  def subtr : List[Tree] = throw Typeerror(List(simpleClassName + ".subtr undefined"))
  def comment : Comment = throw Typeerror(List(simpleClassName + ".comment undefined"))
  def valbtree : (Seq, List[Seq]) => Boolean = throw Typeerror(List(simpleClassName + ".valbtree undefined"))
  def valttree : Tree = throw Typeerror(List(simpleClassName + ".valttree undefined"))
  def setComment(com : Comment) : Tree = throw Typeerror(List(simpleClassName + ".setComment undefined"))

  /**
   * Only a Ttree has a validation tree; the tree painter gets null otherwise.
   */
  def valtree : Tree = if (ttreep) valttree else null

  /**
   * The conclusion as a sequent: a sequent is its own conclusion.
   */
  def concl_2 : Seq = concl

  /**
   * A tree prints as a short description: its number of steps and premises and its conclusion.
   */
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
    pe.prep_rawstring(lformat("**A TREE** (~A steps, ~A premises) with conclusion~%~A", nodecount, premno, concl), pos)

  /* ------------------ premises ------------------ */

  def prem_tree(no : Int) : Seq = this match {
    case seq : Seq => seq
    case _ => TreeFct.prem_treelist(subtr, no)
  }

  /**
   * Premise no (1-based); throws if there is no such premise.
   */
  def prem(no : Int) : Seq =
    if (0 < no && no <= premno) prem_tree(no)
    else throw Typeerror(List("prem: too few premises"))

  def prems : List[Seq] = this match {
    case seq : Seq => List(seq)
    case _ => subtr.flatMap(_.prems)
  }

  /**
   * Number of inner nodes (proof steps) of the tree; a sequent has none.
   */
  def nodecount : Int = TreeFct.reducetree_h((n : Int, _ : Tree) => n + 1, List(this), 0)

  /**
   * Number of all nodes of the tree, sequents included, as used for preorder numbering.
   */
  def nodecount_plus : Int = if (seqp) 1 else subtr.foldLeft(1)((n, t) => n + t.nodecount_plus)

  /* ------------------ combining trees ------------------ */

  /**
   * Replaces the premises with the numbers nos (counted from offset) by the trees. The numbers
   * must be ascending. A tree in which nothing changes is returned itself.
   */
  def combine_trees(trees : List[Tree], nos : List[Int], offset : Int) : Tree = this match {
    case _ : Seq =>
      if (nos == List(offset)) trees.head
      else if (nos.isEmpty) this
      else throw Typeerror(List("combine_trees: illegal premise number"))
    case _ =>
      val newsubtr = TreeFct.combine_treelist(subtr, trees, nos, offset)
      if (newsubtr eq subtr) this
      else rebuild(newsubtr)
  }

  /**
   * Like combine_trees, but changes the subtree lists and premise counts of this tree in place.
   */
  def dcombine_trees(trees : List[Tree], nos : List[Int], offset : Int) : Tree = this match {
    case _ : Seq =>
      if (nos == List(offset)) trees.head
      else if (nos.isEmpty) this
      else throw Typeerror(List("dcombine_trees: illegal premise number"))
    case _ =>
      TreeFct.dcombine_treelist(subtr, trees, nos, offset)
      set_premno(subtr.map(_.premno).sum)
      this
  }

  private def set_premno(n : Int) : Unit = this match {
    case t : Vtree => t.premno = n
    case t : Btree => t.premno = n
    case t : Ttree => t.premno = n
    case _ =>
  }

  /**
   * The same node with other subtrees; the premise count is recomputed.
   */
  def rebuild(newsubtr : List[Tree]) : Tree = this match {
    case Vtree(c, _, com, _) => Vtree(c, newsubtr, com, newsubtr.map(_.premno).sum)
    case Btree(c, _, vf, com, _) => Btree(c, newsubtr, vf, com, newsubtr.map(_.premno).sum)
    case Ttree(c, _, vt, com, _) => Ttree(c, newsubtr, vt, com, newsubtr.map(_.premno).sum)
    case _ => this
  }

  /**
   * Replaces premise no by the tree tr.
   */
  def combine(no : Int, tr : Tree) : Tree = combine_trees(List(tr), List(no), 1)

  /**
   * Refines premises nos by the trees, whose conclusions must be these premises.
   */
  def infer(nos : List[Int], trees : List[Tree]) : Tree =
    if (nos.length != trees.length || !nos.forall(no => 0 < no && premno >= no))
      throw Typeerror(List("infer: not enough premises"))
    else if (!Primitive.Forall2((no : Int, tr : Tree) => prem(no) == tr.concl, nos, trees))
      throw Typeerror(List("infer: premises do not fit"))
    else {
      val sorted = (nos zip trees).sortBy(_._1)
      combine_trees(sorted.map(_._2), sorted.map(_._1), 1)
    }

  /**
   * Collapses the tree to one step from its conclusion to its premises. make_macro keeps the
   * tree as validation, make_macro_plus drops it.
   */
  def make_macro_plus(com : Comment) : Tree = TreeConstrs.mkvtree(concl, prems, com)
  def make_macro(com : Comment) : Tree = TreeConstrs.mkttree(concl, prems, this, com)
  def make_macro : Tree = make_macro(if (seqp) Text("") else comment)

  /* ------------------ tree paths ------------------ */

  /**
   * The subtree at the path; the path lists the subtree numbers (1-based) from the root.
   */
  def tree_select(path : Treepath) : Tree = {
    @tailrec
    def sel(tr : Tree, p : List[Int]) : Tree = p match {
      case Nil => tr
      case n :: rest =>
        if (tr.seqp || n < 1 || n > tr.subtr.length)
          throw Typeerror(List("tree_select: illegal tree path " + path.thetreepath))
        sel(tr.subtr(n - 1), rest)
    }
    sel(this, path.thetreepath)
  }

  /**
   * True if path denotes a node of this tree, i.e. tree_select(path) succeeds.
   */
  def check_treepath(path : Treepath) : Boolean = {
    @tailrec
    def ok(tr : Tree, p : List[Int]) : Boolean = p match {
      case Nil => true
      case n :: rest => !tr.seqp && n >= 1 && n <= tr.subtr.length && ok(tr.subtr(n - 1), rest)
    }
    ok(this, path.thetreepath)
  }

  /**
   * Like tree_select, but also returns the goal infos of the selected subtree's premises, out of
   * the goal infos ginfos of all premises of this tree.
   */
  def tree_select_plus[A](path : Treepath, ginfos : List[A]) : (Tree, List[A]) = {
    @tailrec
    def sel(tr : Tree, infos : List[A], p : List[Int]) : (Tree, List[A]) = p match {
      case Nil => (tr, infos)
      case n :: rest =>
        if (tr.seqp || n < 1 || n > tr.subtr.length)
          throw Typeerror(List("tree_select_plus: illegal tree path " + path.thetreepath))
        val (sub, subinfos) = TreeFct.divide_subtreesandgoalinfos(tr.subtr, infos)(n - 1)
        sel(sub, subinfos, rest)
    }
    sel(this, ginfos, path.thetreepath)
  }

  /**
   * Path from the root to premise no.
   */
  def treepath_to_prem(no : Int) : Treepath = {
    @tailrec
    def path(tr : Tree, n : Int, acc : List[Int]) : List[Int] =
      if (tr.seqp) acc.reverse
      else {
        val (subno, treeno) = TreeFct.next_subtr_to_prem(n, tr.subtr)
        path(tr.subtr(treeno - 1), subno, treeno :: acc)
      }
    if (no < 1 || no > premno) throw Typeerror(List("treepath_to_prem: illegal premise number"))
    Treepath(path(this, no, Nil))
  }

  /* ------------------ statistics ------------------ */

  /**
   * The histories of all proof steps of the tree that carry one, in preorder.
   */
  def histories : List[History] =
    TreeFct.reducetree_h((hs : List[History], t : Tree) =>
      if (t.comment.cosicommentp) t.comment.comhist :: hs else hs, List(this), Nil).reverse

  /**
   * Number of proof steps made by the user.
   */
  def interactioncount : Int = histories.count(_.histheuname == GoalinfoFct.interactive_heu)

  /**
   * Number of rule applications, and the number of them made by heuristics.
   */
  def rulescount : Int = histories.length
  def heuscount : Int = histories.count(_.histheuname != GoalinfoFct.interactive_heu)

  /**
   * The proof extras of all steps (e.g. the simplifier rules used), each once.
   */
  def extra_used_of_tree : List[Proofextra] =
    histories.foldLeft(List[Proofextra]())((acc, h) => acc ::: h.histextras.filterNot(acc.contains))

  /**
   * The first proof step of the tree alone: its conclusion with the conclusions of the subtrees as
   * premises.
   */
  def firststep : Tree =
    if (seqp) this
    else TreeConstrs.mkvtree(concl, subtr.map(_.concl), comment)

  /**
   * The node with preorder number no (the root is 1, sequents count).
   */
  def tree_node(no : Int) : Tree = TreeFct.tree_select_h2(List(this), 1, no)

  /* ------------------ lemmas used in a step ------------------ */

  /**
   * Makes the local lemmas (theorems of the current unit) among the simplifier rules used in the
   * tree explicit: their sequents become premises in front of the premises of the tree, as lemma
   * goals. Returns the new tree, the goal infos of the lemma premises, and the other used rules
   * (those of used specifications), which are recorded in the history instead.
   */
  def mk_lemma_tree_plus(used_rules : List[Csimprule], name : String, base : Lemmabase,
                         sysinfo : Systeminfo) : (Tree, List[Goalinfo], List[Csimprule]) = {
    val linfos = base.theseqlemmas
    val proofname = sysinfo.proofname
    val local = (r : Csimprule) =>
      if (r.csimpseqp || r.csimpseqwithfeaturep || r.csimpforwardp || r.csimpelimp)
        linfos.find(li => li.thelemma == r.thecsimpseq && li.lemmaname != proofname)
      else None
    val (locals, globals) = used_rules.partition(r => local(r).isDefined)
    val lemmas = locals.flatMap(r => local(r).toList).distinct
    if (lemmas.isEmpty) (this, Nil, globals)
    else {
      val lemmaseqs = lemmas.map(_.thelemma)
      val infos = lemmas.map { li =>
        val lem = li.thelemma
        GoalinfoFct.init_new_maininfo(lem.ant.length, 0, lem.suc.length).
          setGoaltype(Lemmagoaltype).setGoaltypeinfo(Lemmagoaltypeinfo(li.lemmaname))
      }
      val com = if (seqp) Text(name) else comment
      (TreeConstrs.mkvtree(concl, lemmaseqs ::: prems, com), infos, globals)
    }
  }
}
