/*
 * Finds cycles in graphs given as lists of nodes with their successors. It is used to find cycles
 * through chosen lemmas in the graph of lemmas and the lemmas they use. The search runs in
 * GraphFct, and give_cycle_res reads its (path, flag) result.
 */
package kiv.lemmabase

import kiv.util._
import kiv.util.Basicfuns.fail
import kiv.printer.{Prettyprint}

object DetectCycle {

  /**
   * Counts edges by summing the adjacency list lengths, so [(a,[b,c]),(b,[c])] gives 3.
   */
  def edges[A,B](graph : List[(A,List[B])]) : Int =
       graph.foldLeft(0)((no,adj) => no+ adj._2.length)

  def give_cycle_res[A,B,C](res : (List[A], Boolean), nodes : List[A], graph : List[(B,List[C])]) = {
    // A true flag makes the call fail. A path that shares no node with the start nodes raises a
    // Usererror.
    if (res._2) fail
    else if(Primitive.disjoint(res._1,nodes)) {
       val str = Prettyprint.lformat("detect-cycle: the graph already contains the cycle ~A~%~\n                                   (this shouldn't happen).", res._1)
       throw new Usererror(List(str))
    }
    else res._1
  }

  def detect_any_cycle_from_nodes[A](nodes : List[A], graph : List[(A,List[A])]) : List[A] = {
    val res : (List[A],Boolean) = GraphFct.graph_detect_cycle_h[A]( List(), nodes, graph, List())
    give_cycle_res[A,A,A](res, nodes, graph) 
  }

  def detect_cycle[A](startnode : A, endnodes : List[A], graph : List[(A,List[A])]) : List[A] = {
    // A start node that is also an end node counts as a one-node cycle, with no search.
    if(endnodes.contains(startnode)) List(startnode)
    else give_cycle_res[A,A,A](GraphFct.graph_detect_cycle_h(List(startnode), endnodes, graph, List()),
                               List(startnode), graph)
  }

 /*Detect a cycle through the lemmas 'detlems' in the used-lemma graph of 'lemmas'*/
  def detect_any_circle_lemmas(detlems : List[Lemmainfo0], lemmas : List[Lemmainfo0]) : List[String] = {
      val detns = detlems.map(x => x.lemmaname)
      // Only weakly valid lemmas add their used lemmas as edges. Other lemmas get no successors,
      // so they cannot extend a cycle.
      val pais : List[(String,List[String])] = lemmas.map(x => (x.lemmaname, if(x.weakvalidp) x.usedlemmas else List()))
      detect_any_cycle_from_nodes(detns,pais)
  }

}
