/*
 * Collects a PAp's calls and called procedures from its papexprs, concatenating each expression's
 * results in order without removing duplicates.
 */
package kiv.prog

import kiv.expr.PAp

trait CalledprocsPAp {self: PAp =>

  def calls: List[Call] = papexprs.flatMap(pex => pex.calls)

  def calledprocs: (List[Proc], List[Symbol]) =
      // The left fold keeps papexprs order, and with no papexprs both lists stay Nil.
      papexprs.foldLeft(List[Proc](), List[Symbol]())((cps, pex) =>
                                                       {
                                                         val cps_pex = pex.calledprocs
                                                         (cps._1 ::: cps_pex._1,
                                                           cps._2 ::: cps_pex._2)
                                                        })

  def precalled_procsyms =(calledprocs)._2

  def calledprcs(): Unit = {}

  def clls(): Unit = {}
}
