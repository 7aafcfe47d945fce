/*
 * Maps a crash specification under a mapping. Predicates and domain expressions go through
 * apply_mapping_expr_simple and must each stay one expression. The classifier variable is mapped
 * through hmap and the synced-when lambda as a lambda. Flags and the recovery procedure are
 * copied.
 */
package kiv.spec

import kiv.expr.Xov

trait ApplyMappingCrashSpecification {this : CrashSpecification =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov], hmap:Sigmap) = {
    CrashSpecification(crashpred.map(_.apply_mapping_expr_simple(mapping,genvars,actvars)),crashdomain.map(_.apply_mapping_expr_simple(mapping,genvars,actvars)),
      withcrashneutrality,
      syncedpred.apply_mapping_expr_simple(mapping,genvars,actvars),reexecrestriction.apply_mapping_expr_simple(mapping,genvars,actvars),introducingsynced,
      crashclassifier.map(_.apply_mapping_xov(hmap)), classifierinit.map(_.apply_mapping_expr_simple(mapping,genvars,actvars)),introducingclassifier,
      syncedwhen.map(_.apply_mapping_lambda(mapping,genvars,actvars,hmap)),localcrash.map(_.apply_mapping_expr_simple(mapping,genvars,actvars)),
      globalcrash.map(_.apply_mapping_expr_simple(mapping,genvars,actvars)),recoveryproc)
  }

}
