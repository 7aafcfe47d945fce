/*
 * Renames every predicate, variable, domain and procedure part of a crash specification. The flags
 * withcrashneutrality, introducingsynced and introducingclassifier are copied, and syncedwhen uses
 * the lambda variant of the renaming.
 */
package kiv.spec

trait ApplyMorphismCrashSpecification { this: CrashSpecification =>

  def apply_morphism(morphism: Morphism): CrashSpecification =
    CrashSpecification(crashpred.map(_.apply_morphism(morphism)), crashdomain.map(_.apply_morphism(morphism)),
      withcrashneutrality,
      syncedpred.apply_morphism(morphism), reexecrestriction.apply_morphism(morphism), introducingsynced,
      crashclassifier.map(_.ap_morphism_xov(morphism)), classifierinit.map(_.apply_morphism(morphism)), introducingclassifier,
      syncedwhen.map(_.apply_morphism_lambda(morphism)), localcrash.map(_.apply_morphism(morphism)),
      globalcrash.map(_.apply_morphism(morphism)), recoveryproc.map(_.apply_morphism(morphism)))
}
