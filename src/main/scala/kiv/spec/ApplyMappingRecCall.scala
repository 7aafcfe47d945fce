/*
 * Maps a recursive-call record. The Sigmap is built from the distinct variables of the called
 * expression, the tests and the blocked variables. If mapping the called expression needs a
 * program, no calls are returned. Otherwise there is one call per mapped expression, each with the
 * same mapped tests and blocked variables.
 */
package kiv.spec

import kiv.expr._

trait ApplyMappingRecCall { this: RecCall =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : List[RecCall] = {
    val calledvars = calledexpr.allvars
    val testvars = tests.flatMap(_.allvars)
    val allvs = (calledvars ::: testvars ::: blockedvars).distinct
    val hmap = mapping.toSigMap(allvs, genvars, actvars)
    val rcalls = calledexpr.ap_hmap(hmap)
    if (rcalls._1.nonEmpty) Nil else {
      for (x <- rcalls._2;
           y = RecCall(x, tests.map(_.ap_hmap_fma(hmap)),
             blockedvars.flatMap(_.ap_hmap_xov(hmap))))
      yield y
    }
  }

}
