/*
 * Keeps a directed graph as an adjacency list of (node, successor list) pairs, with functions to
 * build, merge and analyse it. Graphs are built by adding nodes and edges, which always make sure
 * every endpoint has its own entry. graph_detect_cycle runs a depth-first search that remembers
 * nodes already proven acyclic. graph_hier_down and graph_hier_up split an acyclic graph into
 * layers of nodes by how deep their successor or predecessor chains run.
 */
package kiv.util

import kiv.printer.Prettyprint
import kiv.util.Basicfuns._
import kiv.util.Primitive._

object GraphFct {

  def graph_empty[A](): List[(A,List[A])] = Nil

  def graph_add_node[A](g : List[(A,List[A])], n : A) : List[(A,List[A])] =
    // orl is given the lookup of n as a first attempt and, as the alternative, prepending a fresh
    // entry (n, Nil) with no successors.
    orl(() => {assoc(n,g); g}, () => (n, Nil) :: g)

  def graph_add_nodes[A](g : List[(A,List[A])], ns : List[A]) : List[(A,List[A])] =
    ns.foldLeft(g)({case (g1, n) => graph_add_node(g1, n)})

  /**
   * Needs an entry for a somewhere in g: the recursion walks to that entry and merges bs into its
   * successors, and calling head on an exhausted list throws.
   */
  def graph_add_verts_h[A](g : List[(A,List[A])], a : A, bs: List[A]) : List[(A,List[A])] = {
    val (s1, ts1) = g.head
    if (a==s1) (a, detunion(bs, ts1)) :: g.tail
    else g.head :: graph_add_verts_h(g.tail, a, bs)
  }

  def graph_add_verts[A](g0 : List[(A,List[A])], vs : (A,List[A])) : List[(A,List[A])] = {
    val (a, bs) = vs
    // Adds a and every target first, so the helper finds a's entry and each target has an entry of
    // its own.
    var g = graph_add_node(g0,a)
    g = graph_add_nodes(g,bs)
    g = graph_add_verts_h(g,a,bs)
    g
  }

  def graph_add_vert[A](g : List[(A,List[A])], v : (A,A)) : List[(A,List[A])] =
    graph_add_verts(g, (v._1, List(v._2)))

  def graph_union[A](g1 : List[(A,List[A])], g2 : List[(A,List[A])]) : List[(A,List[A])] =
    g2.foldLeft(g1)({case (g0, vs) => graph_add_verts(g0, vs)})

  def graph_get_nodes[A,B](g : List[(A,B)]) : List[A] = fsts(g)

  /**
   * revpath is the current search path, newest first; acyclicnodes collects nodes whose reachable
   * successors hold no cycle. For a->b, b->a: at b, revpath is [a] and b's successor a lies on it,
   * so pos is 1 and the result is (a :: b :: [a]).reverse = [a, b, a] with false.
   */
  def graph_detect_cycle_h[A](revpath : List[A], nodes : List[A], graph : List[(A, List[A])], acyclicnodes : List[A]) : (List[A], Boolean) = {
    if (nodes.isEmpty) (acyclicnodes, true)       //no cycle detected
    else {
      val carnodes = nodes.head
      val usednodes = ListFct.assocsnd(carnodes, graph)
      val toconsider = detdifference(usednodes, acyclicnodes)  //speed up by going through acyc nodes only once
      if (toconsider.isEmpty) graph_detect_cycle_h(revpath, nodes.tail, graph, carnodes::acyclicnodes)
      else {
        val cyclenodes = detintersection(revpath, toconsider)
        if (!cyclenodes.isEmpty) {                                  //cycle detected
          val cyclicnodes = detintersection(nodes, cyclenodes)
          val carcyclenodes = if (cyclicnodes.isEmpty) cyclenodes.head else cyclicnodes.head
          val pos = revpath.indexOf(carcyclenodes) + 1
          // path of the cycle, from its first node back to it
          ((carcyclenodes :: carnodes :: revpath.take(pos)).reverse, false)
        }
        else graph_detect_cycle_h(carnodes::revpath, toconsider, graph, acyclicnodes) match {  //toconsider not empty, so next recursion deeper
          case res @ (_, false)         => res   //cycle detected
          // Nodes proven acyclic in the deeper call are dropped from the remaining siblings, so
          // they are not searched again.
          case (newacyclicnodes, true)  => graph_detect_cycle_h(revpath, detdifference(nodes.tail, newacyclicnodes), graph, carnodes::newacyclicnodes) //continue withnew acyclicnodes
        }
      }
    }
  }

  def graph_detect_cycle[A](g : List[(A, List[A])]) : List[A] = {
    val res = graph_detect_cycle_h(List(), graph_get_nodes(g), g, List())
    res match {
      case (res1, false)   => res1
      case (_, true)       => fail
    }
  }

  def graph_has_cycle[A](g : List[(A, List[A])]) : Boolean = {
    orl({() => graph_detect_cycle(g); true},
      {() => false})
  }

  @scala.annotation.tailrec
  def graph_hier_h[A](c: Int, todo: List[(A, List[A])], done: List[(Int, A, List[A])], marked: List[A]) : List[(Int, A, List[A])] = {
    if (todo.isEmpty) done
    else if (c == 0) throw new Usererror(List(Prettyprint.lformat("graph-hier-h: Unable to continue ~%~A~%~A~%~A~%~A", c, todo, done, marked)))
    else if (detdifference(todo.head._2, marked).isEmpty) {
      val tr: (A, List[A]) = todo.head; val (_, used) = tr   //get all just completed
      val ls = mapremove[(Int, A, List[A]), Int]({case (i, x, _) => if (used.contains(x)) i else fail}, done)  //find "height" of all used
      val m = 1 + maxlist(ls)
      val c = todo.length - 1
      graph_hier_h(c, todo.tail, (m, tr._1, used)::done, tr._1::marked)
    }
    else graph_hier_h(c-1, todo.tail :+ todo.head, done, marked)            //move first element of todo to back
  }

  def graph_hier_down[A](gra : List[(A,List[A])]) : List[List[A]] = {
    // Nodes without successors are seeded at level 1 and start out marked as done.
    val gra1 = ListFct.PartitionMap ({(x: (A, List[A])) => if (x._2.isEmpty) Some[(Int, A, List[A])]((1, x._1, x._2)) else None}, gra)
    var res = graph_hier_h[A](gra1._2.length, gra1._2, gra1._1, gra1._1.map(_._2))
    // Sorting by descending level puts the deepest layer first in the result.
    val res1 = res.sortWith({case (s1, s2) =>  s1._1 > s2._1})
    val res2 = ListFct.bagify[(Int, A, List[A])]({case (s1, s2) => s1._1==s2._1}, res1)
    res2.map(_.map (_._2))
  }

  def graph_hier_up[A](gra : List[(A,List[A])]) : List[List[A]] = {
    // Reverses every edge, mapping x to each node that lists x as a successor, so layers are
    // counted from predecessors instead.
    val rev_gra = gra.map({case (x,_) => (x, mapremove[(A, List[A]), A]({case (u,v) => if (v.contains(x)) u else fail}, gra))})
    graph_hier_down(rev_gra).reverse
  }
}
